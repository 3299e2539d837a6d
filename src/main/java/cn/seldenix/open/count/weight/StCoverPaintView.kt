/*
 * Crops the photo to the main body, fits the crop centred into the view and lays a cover bitmap of
 * the crop's pixel size over it. touchMatrix maps touches from view to cover pixels, so live
 * strokes and recorded steps share one space. rebuildCanvas replays the view model's undoSteps
 * whenever the cover must be redrawn. Once photo is set, onSizeChanged only refits the cover and
 * stops resizing it.
 */
package cn.seldenix.open.count.weight

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import cn.seldenix.open.count.OpenCount
import cn.seldenix.open.count.model.StCoverPaintAction
import cn.seldenix.open.count.model.StCoverPaintStep

import kotlin.math.hypot

import unnamed.CoverPaintViewModel

/**
 * @desc：主体涂抹控件
 *
 * Shows the main body's part of the photo with a transparent cover layer over it. One finger
 * paints or wipes the cover, and each finished stroke becomes a step of the activity's
 * CoverPaintViewModel. Two fingers report their change of spacing, which sets the stroke width.
 * The cover layer has the main body's size in photo pixels (the view's size while no photo is
 * set), so the steps keep their place across configuration changes.
 */
class StCoverPaintView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface OnCoverPaintListener {
        /**
         * [moveSize] is the previous minus the current spacing of a two-finger move, or 0 when a
         * pinch starts or a stroke is recorded.
         */
        fun onDrawn(moveSize: Float)
    }

    /**
     * SRC replaces pixels instead of blending, so alpha stays at 0x80 rather than building up.
     * This holds when the growing path is redrawn on each move and when a stroke crosses an
     * earlier one.
     */
    val drawXfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
    val clearXfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    /**
     * The view never changes this xfermode, so it alone decides whether a live stroke paints or
     * clears. action only labels the recorded step and must be kept in step with it, or the replay
     * differs from what was drawn.
     */
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The theme colour, half transparent, so the photo shows through the cover.
        color = OpenCount.themeColor.defaultColor and 0x00FFFFFF or 0x80000000.toInt()
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        xfermode = drawXfermode
    }
    var action = StCoverPaintAction.DRAW

    /** The stroke's width in view pixels. */
    var strokeWidth = 100F
    var onCoverPaintListener: OnCoverPaintListener? = null
    /**
     * A 1x1 placeholder until real sizes are known; replacements go through the setter so
     * coverCanvas always draws into the current bitmap.
     */
    var coverPaintBitmap: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        private set(value) {
            field = value
            coverCanvas = Canvas(value)
        }

    /** Draws on [coverPaintBitmap]; replaced with it. */
    private var coverCanvas = Canvas(coverPaintBitmap)

    /**
     * The context must be a ViewModelStoreOwner; using it as owner shares one instance with the
     * activity, so the steps survive recreation.
     */
    private val viewModel by lazy {
        ViewModelProvider(context as ViewModelStoreOwner).get(CoverPaintViewModel::class.java)
    }
    /**
     * A copy whose mode and width are set per replayed step, leaving the live paint alone.
     */
    private val stepPaint = Paint(paint)
    private var photo: Bitmap? = null
    private val photoRect = Rect()

    /** Where the cover layer shows in the view. */
    private val coverRect = RectF()

    /** Maps view pixels to cover pixels. */
    private val touchMatrix = Matrix()

    /** The stroke in progress, in cover pixels. */
    private var path: Path? = null
    private var spacing = 0F

    /**
     * Shows the [rect] part of [bitmap], fitted into the view, and makes the cover layer the
     * rect's size.
     */
    fun setCoverBitmap(bitmap: Bitmap, rect: RectF) {
        photo = bitmap
        rect.round(photoRect)
        // The rect must round to at least one pixel each way, or createBitmap throws; RectF(100,
        // 0, 200, 100) gives a 100x100 cover.
        coverPaintBitmap = Bitmap.createBitmap(photoRect.width(), photoRect.height(), Bitmap.Config.ARGB_8888)
        fitCover()
        rebuildCanvas()
        invalidate()
    }

    /**
     * Clears the cover layer and replays the applied steps on it.
     */
    fun rebuildCanvas() {
        coverPaintBitmap.eraseColor(Color.TRANSPARENT)
        for (step in viewModel.undoSteps) {
            when (step.action) {
                // RESET erases mid-replay, so only steps after the last RESET stay visible.
                StCoverPaintAction.RESET -> coverPaintBitmap.eraseColor(Color.TRANSPARENT)
                else -> {
                    stepPaint.xfermode = if (step.action == StCoverPaintAction.DRAW) drawXfermode else clearXfermode
                    stepPaint.strokeWidth = step.strokeWidth
                    coverCanvas.drawPath(step.path, stepPaint)
                }
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (photo == null && w > 0 && h > 0) {
            coverPaintBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            rebuildCanvas()
        }
        fitCover()
    }

    private fun fitCover() {
        val cover = RectF(0F, 0F, coverPaintBitmap.width.toFloat(), coverPaintBitmap.height.toFloat())
        val coverMatrix = Matrix()
        // CENTER scales uniformly and centres. A 100x100 cover in a 400x600 view scales by 4, so
        // coverRect becomes (0, 100, 400, 500) and touchMatrix maps view (200, 300) to cover (50,
        // 50).
        coverMatrix.setRectToRect(cover, RectF(0F, 0F, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        coverMatrix.mapRect(coverRect, cover)
        coverMatrix.invert(touchMatrix)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        photo?.let { canvas.drawBitmap(it, photoRect, coverRect, null) }
        canvas.drawBitmap(coverPaintBitmap, null, coverRect, null)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The width is fixed in cover pixels at stroke start: at scale 4, 100 view pixels
                // become 25, and with no photo the matrix is identity so 100 stays 100.
                paint.strokeWidth = touchMatrix.mapRadius(strokeWidth)
                path = Path().apply {
                    val point = toCover(event.x, event.y)
                    moveTo(point[0], point[1])
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger turns the gesture into a pinch: the stroke so far is dropped.
                if (path != null) {
                    path = null
                    // The partial stroke is already on the cover, so rebuilding from the steps is
                    // what erases it.
                    rebuildCanvas()
                    invalidate()
                }
                spacing = spacing(event)
                onCoverPaintListener?.onDrawn(0F)
            }
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount > 1) {
                    val current = spacing(event)
                    // Spreading from spacing 40 to 50 reports -10; closing the fingers reports
                    // positive values.
                    onCoverPaintListener?.onDrawn(spacing - current)
                    spacing = current
                } else {
                    // After a pinch path is null, so a leftover finger draws nothing until a new
                    // ACTION_DOWN.
                    path?.let { drawStroke(it, event) }
                }
            }
            MotionEvent.ACTION_UP -> path?.let {
                drawStroke(it, event)
                path = null
                // The step keeps this Path object; clearing the field stops later touches from
                // extending it, and clearing redoSteps drops the undone branch.
                viewModel.undoSteps.add(StCoverPaintStep(action, it, paint.strokeWidth))
                viewModel.redoSteps.clear()
                onCoverPaintListener?.onDrawn(0F)
            }
        }
        return true
    }

    private fun drawStroke(path: Path, event: MotionEvent) {
        val point = toCover(event.x, event.y)
        path.lineTo(point[0], point[1])
        coverCanvas.drawPath(path, paint)
        invalidate()
    }

    private fun toCover(x: Float, y: Float) = floatArrayOf(x, y).also { touchMatrix.mapPoints(it) }

    private fun spacing(event: MotionEvent) = hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))
}
