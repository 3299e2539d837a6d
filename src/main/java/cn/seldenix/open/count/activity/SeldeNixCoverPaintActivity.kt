/*
 * Lets the user paint or wipe a mask over a cover image and returns the painted steps to the
 * caller. onCreate builds the binding by hand, applies the theme colours, starts in draw mode,
 * wires the buttons and loads the bitmap once the paint view is attached. Undo, redo and reset
 * move StCoverPaintStep entries between the view model's undoSteps and redoSteps lists, then ask
 * the paint view to rebuild or clear and refresh the toolbar icons. Each onDrawn callback from the
 * view nudges the stroke width through the seekbar, and a Handler hides the seekbar again after
 * three seconds. On completion undoSteps is copied into SeldeNixMainBodyActivity.temp before
 * RESULT_OK is set.
 */
package cn.seldenix.open.count.activity

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.viewbinding.ViewBindings

import base.BaseActivity

import cn.seldenix.open.count.OpenCount
import cn.seldenix.open.count.R
import cn.seldenix.open.count.model.StCoverPaintAction
import cn.seldenix.open.count.model.StCoverPaintStep
import cn.seldenix.open.count.weight.StCoverPaintView

import unnamed.CoverPaintBinding
import unnamed.CoverPaintViewModel
import unnamed.HelpDialog

/**
 * @desc：添加主体涂抹界面
 */
class SeldeNixCoverPaintActivity : BaseActivity() {

    /**
     * Both step lists live in this activity-scoped view model, so they outlast configuration
     * changes, while the binding and views are rebuilt.
     */
    private val viewModel: CoverPaintViewModel by viewModels()
    /**
     * Assigned in onCreate, so every method that touches a view must run after it.
     */
    private lateinit var binding: CoverPaintBinding
    /**
     * Same view as binding.seekbar, cast in onCreate; its progress is the offset added to the base
     * stroke width of 50.
     */
    private lateinit var seekbar: AppCompatSeekBar

    // 利用Handler计时，3秒后隐藏进度条
    private val handler = @SuppressLint("HandlerLeak") object : Handler(Looper.getMainLooper()) {
        // Any message hides the seekbar container; only message 0 is sent, from adjustStrokeWidth.
        // The safe call is needed because the container is optional in the layout.
        override fun handleMessage(msg: Message) {
            binding.seekbarLayout?.visibility = View.GONE
        }
    }

    /**
     * The view's paint gets drawXfermode and action DRAW; the draw icon shows as selected, and the
     * wipe label drops to half opacity.
     */
    private fun setDrawMode() {
        binding.coverPaintView.apply {
            paint.xfermode = drawXfermode
            action = StCoverPaintAction.DRAW
        }
        binding.drawActionIcon.setImageResource(R.drawable.ic_cover_paint_draw_selected)
        binding.drawActionText.alpha = 1.0f
        binding.wipeActionIcon.setImageResource(R.drawable.ic_cover_paint_wipe_normal)
        binding.wipeActionText.alpha = 0.5f
    }

    /**
     * Mirror of setDrawMode: clearXfermode and action WIPE, with the wipe controls highlighted and
     * the draw label dimmed.
     */
    private fun setWipeMode() {
        binding.coverPaintView.apply {
            paint.xfermode = clearXfermode
            action = StCoverPaintAction.WIPE
        }
        binding.drawActionIcon.setImageResource(R.drawable.ic_cover_paint_draw_normal)
        binding.drawActionText.alpha = 0.5f
        binding.wipeActionIcon.setImageResource(R.drawable.ic_cover_paint_wipe_selected)
        binding.wipeActionText.alpha = 1.0f
    }

    /**
     * Moves progress one step against the sign of moveSize and applies 50 + progress as the width.
     * For example, progress 50 with moveSize 12.5 becomes 49, giving width 99; the seekbar's own
     * range limits how far this goes.
     */
    private fun adjustStrokeWidth(moveSize: Float) {
        binding.seekbarLayout?.visibility = View.VISIBLE
        // Dropping the pending hide first leaves at most one queued, so a run of drags keeps the
        // bar visible until three seconds after the last one.
        if (handler.hasMessages(0)) {
            handler.removeMessages(0)
        }
        when {
            moveSize > 0F -> seekbar.progress--
            moveSize < 0F -> seekbar.progress++
            else -> {
                // do-nothing
            }
        }
        binding.coverPaintView.strokeWidth = 50F + seekbar.progress
        handler.sendEmptyMessageDelayed(0, 3000L)
    }

    /**
     * Moves the newest step to redoSteps and lets the view redraw from what remains. For example,
     * undo [A, B] with redo [] becomes undo [A] with redo [B]. An empty undo list does nothing.
     */
    private fun undo(view: View) {
        if (viewModel.undoSteps.isEmpty()) {
            return
        }
        val undoStep = viewModel.undoSteps.removeAt(viewModel.undoSteps.size - 1)
        viewModel.redoSteps.add(undoStep)
        binding.coverPaintView.apply {
            rebuildCanvas()
            invalidate()
        }
        updateActionIcons()
    }

    /**
     * Takes the most recently undone step back onto undoSteps, so undo and redo act as two stacks.
     */
    private fun redo(view: View) {
        if (viewModel.redoSteps.size == 0) {
            return
        }
        val redoStep = viewModel.redoSteps.removeAt(viewModel.redoSteps.size - 1)
        viewModel.undoSteps.add(redoStep)
        binding.coverPaintView.apply {
            rebuildCanvas()
            invalidate()
        }
        updateActionIcons()
    }

    /**
     * Refused when there is nothing to clear or the last step is already a reset, so consecutive
     * resets never stack.
     */
    private fun resetCanvas(view: View) {
        if (viewModel.undoSteps.isEmpty()
                || viewModel.undoSteps.last().action == StCoverPaintAction.RESET) {
            return
        }
        viewModel.undoSteps.add(
                StCoverPaintStep(
                        action = StCoverPaintAction.RESET
                )
        )
        // A reset is a new step, so the undone steps can no longer be redone after it.
        viewModel.redoSteps.clear()
        // Unlike undo and redo, the bitmap is cleared directly rather than rebuilt from the step
        // list.
        binding.coverPaintView.apply {
            coverPaintBitmap.eraseColor(Color.TRANSPARENT)
            invalidate()
        }
        updateActionIcons()
    }

    /**
     * Leaves without touching the shared temp list, so the caller keeps its earlier steps.
     */
    private fun close(view: View) {
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun showHelp(view: View) = HelpDialog(this).show()

    /**
     * The caller reads the static temp list after RESULT_OK. Clearing it first drops steps from an
     * earlier session, RESET markers are copied with the other steps, and redoSteps is discarded.
     */
    private fun completeEdit(view: View) {
        SeldeNixMainBodyActivity.temp.clear()
        SeldeNixMainBodyActivity.temp.addAll(viewModel.undoSteps)
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Call after any change to either list. The reset button is greyed under the same rule that
     * makes resetCanvas refuse.
     */
    private fun updateActionIcons() {
        if (viewModel.undoSteps.isEmpty()) {
            binding.revokeAction.setImageResource(R.drawable.ic_cover_paint_undo_disabled)
        } else {
            binding.revokeAction.setImageResource(R.drawable.ic_cover_paint_undo_enabled)
        }
        if (viewModel.redoSteps.isEmpty()) {
            binding.withdrawAction.setImageResource(R.drawable.ic_cover_paint_redo_disabled)
        } else {
            binding.withdrawAction.setImageResource(R.drawable.ic_cover_paint_redo_enabled)
        }
        if (viewModel.undoSteps.isEmpty()
                || viewModel.undoSteps.last().action == StCoverPaintAction.RESET) {
            binding.resetAction.imageTintList = ColorStateList.valueOf(Color.parseColor("#B2B2B2"))
        } else {
            binding.resetAction.imageTintList = OpenCount.themeColor
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The binding is built by hand: each required child is looked up by ID, and a missing one
        // throws a NullPointerException that names its resource.
        val view = layoutInflater.inflate(R.layout.activity_cover_paint, null, false)
        // 缺少必需的子控件时抛出异常
        val missingView = { id: Int ->
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        }
        val closeAction = ViewBindings.findChildViewById(view, R.id.closeAction) as ImageButton?
                ?: throw missingView(R.id.closeAction)
        val completedAction = ViewBindings.findChildViewById(view, R.id.completedAction) as ImageButton?
                ?: throw missingView(R.id.completedAction)
        val coverPaintView = ViewBindings.findChildViewById(view, R.id.coverPaintView) as StCoverPaintView?
                ?: throw missingView(R.id.coverPaintView)
        val drawAction = ViewBindings.findChildViewById(view, R.id.drawAction) as LinearLayout?
                ?: throw missingView(R.id.drawAction)
        val drawActionIcon = ViewBindings.findChildViewById(view, R.id.drawActionIcon) as ImageView?
                ?: throw missingView(R.id.drawActionIcon)
        val drawActionText = ViewBindings.findChildViewById(view, R.id.drawActionText) as TextView?
                ?: throw missingView(R.id.drawActionText)
        val helpAction = ViewBindings.findChildViewById(view, R.id.helpAction) as ImageButton?
                ?: throw missingView(R.id.helpAction)
        val resetAction = ViewBindings.findChildViewById(view, R.id.resetAction) as ImageButton?
                ?: throw missingView(R.id.resetAction)
        val revokeAction = ViewBindings.findChildViewById(view, R.id.revokeAction) as ImageButton?
                ?: throw missingView(R.id.revokeAction)
        // Typed as View here and cast to AppCompatSeekBar after setContentView.
        val seekbarView = ViewBindings.findChildViewById(view, R.id.seekbar) as View?
                ?: throw missingView(R.id.seekbar)
        // 进度条容器为可选控件
        val seekbarLayout = ViewBindings.findChildViewById(view, R.id.seekbarLayout) as FrameLayout?
        val wipeAction = ViewBindings.findChildViewById(view, R.id.wipeAction) as LinearLayout?
                ?: throw missingView(R.id.wipeAction)
        val wipeActionIcon = ViewBindings.findChildViewById(view, R.id.wipeActionIcon) as ImageView?
                ?: throw missingView(R.id.wipeActionIcon)
        val wipeActionText = ViewBindings.findChildViewById(view, R.id.wipeActionText) as TextView?
                ?: throw missingView(R.id.wipeActionText)
        val withdrawAction = ViewBindings.findChildViewById(view, R.id.withdrawAction) as ImageButton?
                ?: throw missingView(R.id.withdrawAction)
        binding = CoverPaintBinding(
                view as LinearLayoutCompat,
                closeAction,
                completedAction,
                coverPaintView,
                drawAction,
                drawActionIcon,
                drawActionText,
                helpAction,
                resetAction,
                revokeAction,
                seekbarView,
                seekbarLayout,
                wipeAction,
                wipeActionIcon,
                wipeActionText,
                withdrawAction
        )
        setContentView(binding.root)
        seekbar = binding.seekbar as AppCompatSeekBar
        seekbar.progressTintList = OpenCount.themeColor
        seekbar.thumbTintList = OpenCount.themeColor
        seekbar.progressBackgroundTintList = ColorStateList.valueOf(Color.GRAY)
        binding.drawActionIcon.imageTintList = OpenCount.themeColor
        binding.drawActionText.setTextColor(OpenCount.themeColor)
        binding.wipeActionIcon.imageTintList = OpenCount.themeColor
        binding.wipeActionText.setTextColor(OpenCount.themeColor)
        binding.revokeAction.imageTintList = OpenCount.themeColor
        binding.withdrawAction.imageTintList = OpenCount.themeColor
        binding.completedAction.imageTintList = OpenCount.themeColor
        binding.resetAction.imageTintList =
                if (viewModel.undoSteps.isEmpty()
                        || viewModel.undoSteps.last().action == StCoverPaintAction.RESET) {
                    ColorStateList.valueOf(Color.parseColor("#B2B2B2"))
                } else {
                    OpenCount.themeColor
                }
        // Drawing is the starting mode, so the paint's xfermode and action are set before any
        // touch.
        setDrawMode()
        updateActionIcons()
        binding.apply {
            revokeAction.setOnClickListener(::undo)
            withdrawAction.setOnClickListener(::redo)
            resetAction.setOnClickListener(::resetCanvas)
            closeAction.setOnClickListener(::close)
            helpAction.setOnClickListener(::showHelp)
            completedAction.setOnClickListener(::completeEdit)
        }
        // Only the end of a drag on the seekbar matters: it hides the bar at once and drops every
        // pending hide message. The stroke width is read from progress only in adjustStrokeWidth.
        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                binding.seekbarLayout?.visibility = View.GONE
                handler.removeCallbacksAndMessages(null)
            }
        })
        // Midpoint start, so the first adjustment gives a width of 99 or 101.
        seekbar.progress = 50
        binding.seekbarLayout?.visibility = View.GONE
        // Without the mainBody rect no bitmap is loaded, and filePath is not read.
        val rect = intent.getParcelableExtra<RectF>("mainBody")
        if (rect != null) {
            val filePath = intent.getStringExtra("filePath")
            // Posting delays the load until after onCreate returns and the view is attached.
            binding.coverPaintView.post {
                loadCoverBitmap(filePath, rect)
            }
        }

        // The view reports each drawn movement. The sign of moveSize sets the direction of the
        // width change, and the icons refresh because the step lists may have changed.
        binding.coverPaintView.onCoverPaintListener = object : StCoverPaintView.OnCoverPaintListener {

            override fun onDrawn(moveSize: Float) {
                adjustStrokeWidth(moveSize)
                updateActionIcons()
            }
        }
        binding.drawAction.setOnTouchListener(DrawTouchListener())
        binding.wipeAction.setOnTouchListener(WipeTouchListener())
    }
    /**
     * decodeFile returns null for a null, missing or undecodable path, and the !! then throws.
     */
    private fun loadCoverBitmap(filePath: String?, rect: RectF) {
        val bmp = BitmapFactory.decodeFile(filePath)
        binding.coverPaintView.setCoverBitmap(bmp!!, rect)
    }
    /**
     * Returning true consumes every event, so the layout gets no normal click. On finger lift,
     * performClick keeps the click semantics and the mode switches to draw.
     */
    @SuppressLint("ClickableViewAccessibility")
    private inner class DrawTouchListener : View.OnTouchListener {
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            if (event?.actionMasked == MotionEvent.ACTION_UP) {
                view?.performClick()
                setDrawMode()
            }
            return true
        }

    }

    /**
     * Same handling as DrawTouchListener, but it switches to wipe mode.
     */
    @SuppressLint("ClickableViewAccessibility")
    private inner class WipeTouchListener : View.OnTouchListener {
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            if (event?.actionMasked == MotionEvent.ACTION_UP) {
                view?.performClick()
                setWipeMode()
            }
            return true
        }

    }
    companion object {
        const val DEFAULT_VALUE = 0
    }
}
