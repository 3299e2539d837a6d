/*
 * Drives the cover-paint activity under Robolectric with native graphics, so bitmaps hold real
 * pixels and the cover's alpha can be read back. launch writes a 200x100 photo to a temporary file
 * and starts the screen on its right half. The tests then send synthetic touches and clicks and
 * check the step lists, cover pixels, icons, tints, bar visibility and the activity's result. The
 * helpers fetch the view model with the activity as owner, as the view does, so they see the very
 * lists the view writes.
 */
package cn.seldenix.open.count.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider

import cn.seldenix.open.count.OpenCount
import cn.seldenix.open.count.R
import cn.seldenix.open.count.model.StCoverPaintAction
import cn.seldenix.open.count.model.StCoverPaintStep
import cn.seldenix.open.count.weight.StCoverPaintView

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

import unnamed.CoverPaintViewModel

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SeldeNixCoverPaintActivityTest {

    /**
     * JUnit needs the rule on a public member, so the annotation goes on the Kotlin property's
     * getter; the folder and the photo in it are deleted after each test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The reset button's tint while there is nothing to reset.
     */
    private val grey = Color.parseColor("#B2B2B2")

    /** Starts the screen as SeldeNixMainBodyActivity does, on a photo whose right half is the main body. */
    private fun launch(withMainBody: Boolean = true): ActivityController<SeldeNixCoverPaintActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), SeldeNixCoverPaintActivity::class.java)
        if (withMainBody) {
            // Red everywhere, then green clipped to x 100 to 199, so the mainBody rect covers
            // exactly the green half and any red on screen would mean a wrong crop.
            val photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
            Canvas(photo).apply {
                drawColor(Color.RED)
                clipRect(100, 0, 200, 100)
                drawColor(Color.GREEN)
            }
            val file = folder.newFile("photo.png")
            file.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
            intent.putExtra("filePath", file.path).putExtra("mainBody", RectF(100F, 0F, 200F, 100F))
        }
        // visible attaches the window so the paint view is laid out and has a size before it is
        // touched; idle then runs whatever the setup posted.
        val controller = Robolectric.buildActivity(SeldeNixCoverPaintActivity::class.java, intent).setup().visible()
        idle()
        return controller
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Same owner as the paint view's context, so this is the instance the view records into.
     */
    private fun Activity.steps() = ViewModelProvider(this as SeldeNixCoverPaintActivity).get(CoverPaintViewModel::class.java)

    private fun Activity.paintView() = findViewById<StCoverPaintView>(R.id.coverPaintView)

    /**
     * Reads which drawable resource the image was set from, to tell selected, normal, enabled and
     * disabled icons apart.
     */
    private fun Activity.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * points holds x, y pairs, one per pointer with ids from 0 upwards. Both times are 0, and for
     * secondary downs and ups the action must carry the pointer index.
     */
    private fun touch(view: View, action: Int, vararg points: Float) {
        val count = points.size / 2
        val properties = Array(count) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(count) { MotionEvent.PointerCoords().apply { x = points[2 * it]; y = points[2 * it + 1] } }
        view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, count, properties, coords, 0, 0, 1F, 1F, 0, 0, 0, 0))
    }

    /** A one-finger stroke across the middle of the paint view. */
    private fun Activity.stroke() {
        val view = paintView()
        val y = view.height / 2F
        touch(view, MotionEvent.ACTION_DOWN, view.width / 4F, y)
        touch(view, MotionEvent.ACTION_MOVE, view.width / 2F, y)
        touch(view, MotionEvent.ACTION_UP, view.width * 3 / 4F, y)
    }

    /** The alpha of the cover layer at its centre, which the stroke crosses. */
    private fun Activity.coverAlpha() = paintView().coverPaintBitmap.let { Color.alpha(it.getPixel(it.width / 2, it.height / 2)) }

    private fun Activity.releaseOn(id: Int) {
        val row = findViewById<View>(id)
        val before = paintView().action
        touch(row, MotionEvent.ACTION_DOWN, 1F, 1F)
        assertEquals("a mode changes only on release", before, paintView().action)
        touch(row, MotionEvent.ACTION_UP, 1F, 1F)
    }

    @Test
    fun opensOnThePhotosMainBodyInDrawMode() {
        val activity = launch().get()
        val view = activity.paintView()
        val shown = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shown))
        // Only the main body (green) is shown, fitted to the view's width.
        assertEquals(Color.GREEN, shown.getPixel(2, view.height / 2))
        assertEquals(Color.GREEN, shown.getPixel(view.width / 2, view.height / 2))
        // The cover has the main body's 100 pixel width, not the view's.
        assertEquals(100, view.coverPaintBitmap.width)
        assertEquals(R.drawable.ic_cover_paint_draw_selected, activity.icon(R.id.drawActionIcon))
        assertEquals(R.drawable.ic_cover_paint_wipe_normal, activity.icon(R.id.wipeActionIcon))
        // Half alpha marks the row that is not the current mode.
        assertEquals(0.5F, activity.findViewById<View>(R.id.wipeActionText).alpha)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.seekbarLayout).visibility)
        assertEquals(R.drawable.ic_cover_paint_undo_disabled, activity.icon(R.id.revokeAction))
        assertEquals(R.drawable.ic_cover_paint_redo_disabled, activity.icon(R.id.withdrawAction))
        assertEquals(grey, activity.findViewById<ImageView>(R.id.resetAction).imageTintList!!.defaultColor)
    }

    @Test
    fun opensWithoutMainBodyOnAUsableCanvas() {
        val activity = launch(withMainBody = false).get()
        val view = activity.paintView()
        // onSizeChanged gave the cover the view's size because no photo was set.
        assertEquals(view.width, view.coverPaintBitmap.width)
        activity.stroke()
        assertNotEquals(0, activity.coverAlpha())
        // With no photo the cover has the view's pixels, so the step keeps the view's width.
        assertEquals(100F, activity.steps().undoSteps.single().strokeWidth)
    }

    @Test
    fun strokePaintsTheCoverAsADrawStep() {
        val activity = launch().get()
        activity.stroke()
        // Undo first so there is a redo entry for the next stroke to clear.
        activity.click(R.id.revokeAction)
        assertEquals(1, activity.steps().redoSteps.size)
        activity.stroke()
        val steps = activity.steps()
        assertEquals(StCoverPaintAction.DRAW, steps.undoSteps.single().action)
        assertTrue("a new stroke empties the redo list", steps.redoSteps.isEmpty())
        // 0x80 is the paint colour's alpha, written unblended by the SRC mode.
        assertEquals(0x80, activity.coverAlpha())
        assertEquals(R.drawable.ic_cover_paint_undo_enabled, activity.icon(R.id.revokeAction))
        assertEquals(R.drawable.ic_cover_paint_redo_disabled, activity.icon(R.id.withdrawAction))
        // The reset tint turns to the theme colour once there is something to reset.
        assertEquals(OpenCount.themeColor, activity.findViewById<ImageView>(R.id.resetAction).imageTintList)
    }

    @Test
    fun releasingOnARowSwitchesTheMode() {
        val activity = launch().get()
        // Wipe mode swaps the selected icon and dims the draw row's text.
        activity.releaseOn(R.id.wipeAction)
        assertEquals(R.drawable.ic_cover_paint_wipe_selected, activity.icon(R.id.wipeActionIcon))
        assertEquals(R.drawable.ic_cover_paint_draw_normal, activity.icon(R.id.drawActionIcon))
        assertEquals(0.5F, activity.findViewById<TextView>(R.id.drawActionText).alpha)
        assertEquals(StCoverPaintAction.WIPE, activity.paintView().action)
        activity.releaseOn(R.id.drawAction)
        assertEquals(R.drawable.ic_cover_paint_draw_selected, activity.icon(R.id.drawActionIcon))
        assertEquals(StCoverPaintAction.DRAW, activity.paintView().action)
    }

    @Test
    fun wipeStrokeClearsPaintedPixelsAsAWipeStep() {
        val activity = launch().get()
        activity.stroke()
        activity.releaseOn(R.id.wipeAction)
        // The second stroke runs over the same line, so the wipe clears the sampled centre.
        activity.stroke()
        assertEquals(0, activity.coverAlpha())
        assertEquals(listOf(StCoverPaintAction.DRAW, StCoverPaintAction.WIPE), activity.steps().undoSteps.map { it.action })
    }

    @Test
    fun pinchSetsTheStrokeWidthAndTheBarHides() {
        val activity = launch().get()
        val view = activity.paintView()
        val bar = activity.findViewById<View>(R.id.seekbarLayout)
        val seekbar = activity.findViewById<SeekBar>(R.id.seekbar)
        val x = view.width / 2F
        val y = view.height / 2F
        // ACTION_POINTER_DOWN with pointer index 1 shifted into the action's index bits, as a
        // second finger sends.
        val secondDown = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        touch(view, MotionEvent.ACTION_DOWN, x / 2, y)
        touch(view, MotionEvent.ACTION_MOVE, x, y)
        assertEquals(0x80, activity.coverAlpha())
        // Fingers at x and x + 40 start a pinch at spacing 40, and the stroke painted so far is
        // dropped by rebuilding the cover.
        touch(view, secondDown, x, y, x + 40F, y)
        assertEquals("the second finger drops the stroke", 0, activity.coverAlpha())
        assertEquals(View.VISIBLE, bar.visibility)
        // Spreading thickens by one step a move, pinching in thins.
        touch(view, MotionEvent.ACTION_MOVE, x - 10F, y, x + 40F, y)
        // Spacing 40 to 50 makes the view report -10, and the width goes up by one; the pairs
        // 51/101 and 49/99 put the width 50 above the progress.
        assertEquals(51, seekbar.progress)
        assertEquals(101F, view.strokeWidth)
        // Back to spacing 40 and then to 30 gives two reports of +10, so two steps down from 51.
        touch(view, MotionEvent.ACTION_MOVE, x, y, x + 40F, y)
        touch(view, MotionEvent.ACTION_MOVE, x + 10F, y, x + 40F, y)
        assertEquals(49, seekbar.progress)
        assertEquals(99F, view.strokeWidth)
        touch(view, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), x + 10F, y, x + 40F, y)
        // The single remaining finger has no path, so this up adds no step.
        touch(view, MotionEvent.ACTION_UP, x + 10F, y)
        assertTrue("a pinch records no stroke", activity.steps().undoSteps.isEmpty())
        assertEquals(0, activity.coverAlpha())
        // The bar is still shown 2900 ms after the gesture and gone by 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertEquals(View.VISIBLE, bar.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(View.GONE, bar.visibility)
        // Ending a drag on the bar hides it at once.
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        touch(view, secondDown, x, y, x + 40F, y)
        assertEquals(View.VISIBLE, bar.visibility)
        // These touches are in the seekbar's own coordinates.
        touch(seekbar, MotionEvent.ACTION_DOWN, 10F, 10F)
        touch(seekbar, MotionEvent.ACTION_MOVE, 30F, 10F)
        touch(seekbar, MotionEvent.ACTION_UP, 30F, 10F)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun undoAndRedoRebuildTheCover() {
        val activity = launch().get()
        activity.stroke()
        activity.click(R.id.revokeAction)
        // Undo moves the step to redoSteps and rebuilds the cover without it.
        assertEquals(0, activity.coverAlpha())
        assertEquals(R.drawable.ic_cover_paint_undo_disabled, activity.icon(R.id.revokeAction))
        assertEquals(R.drawable.ic_cover_paint_redo_enabled, activity.icon(R.id.withdrawAction))
        // Redo moves it back, and the replay paints it again.
        activity.click(R.id.withdrawAction)
        assertEquals(0x80, activity.coverAlpha())
        assertEquals(1, activity.steps().undoSteps.size)
        assertTrue(activity.steps().redoSteps.isEmpty())
    }

    @Test
    fun resetClearsTheCoverOnceAndItsUndoBringsTheStrokesBack() {
        val activity = launch().get()
        activity.click(R.id.resetAction)
        assertTrue("nothing painted, nothing to reset", activity.steps().undoSteps.isEmpty())
        activity.stroke()
        activity.click(R.id.resetAction)
        // A second reset right after the first adds no step, so the list holds one RESET.
        activity.click(R.id.resetAction)
        assertEquals(listOf(StCoverPaintAction.DRAW, StCoverPaintAction.RESET), activity.steps().undoSteps.map { it.action })
        assertEquals(0, activity.coverAlpha())
        assertEquals(grey, activity.findViewById<ImageView>(R.id.resetAction).imageTintList!!.defaultColor)
        // Undoing the RESET leaves only the DRAW step, and the replay repaints it.
        activity.click(R.id.revokeAction)
        assertEquals(0x80, activity.coverAlpha())
        activity.click(R.id.withdrawAction)
        assertEquals("the redone reset clears the rebuilt cover", 0, activity.coverAlpha())
    }

    @Test
    fun closeCancelsAndLeavesTheSharedListAlone() {
        // A RESET step needs neither path nor width, so the defaults make a simple marker for the
        // shared list.
        val kept = StCoverPaintStep(action = StCoverPaintAction.RESET)
        // Seeds the companion list so the test can tell whether closing touches it.
        SeldeNixMainBodyActivity.temp.apply { clear(); add(kept) }
        val activity = launch().get()
        activity.stroke()
        activity.click(R.id.closeAction)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        assertSame(kept, SeldeNixMainBodyActivity.temp.single())
    }

    @Test
    fun helpShowsHowTheScreenIsUsed() {
        val activity = launch().get()
        activity.click(R.id.helpAction)
        // Robolectric records the latest dialog shown, and the help must be an AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.cover_paint_help), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun completeHandsBackOnlyTheAppliedSteps() {
        // Clears the companion list left by earlier tests, since it outlives each activity.
        SeldeNixMainBodyActivity.temp.clear()
        val activity = launch().get()
        activity.stroke()
        val applied = activity.steps().undoSteps.single()
        activity.stroke()
        // Undoing the second stroke leaves only the first applied.
        activity.click(R.id.revokeAction)
        activity.click(R.id.completedAction)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        // StCoverPaintStep does not override equals, so list equality here means the very same
        // step objects.
        assertEquals(listOf(applied), SeldeNixMainBodyActivity.temp)
    }

    @Test
    fun rotationKeepsTheStepsOnTheCover() {
        val controller = launch()
        controller.get().stroke()
        // Copied before recreation so the comparison uses the old list's objects.
        val steps = ArrayList(controller.get().steps().undoSteps)
        // The landscape qualifier applies to the activity that recreate builds next, with a new
        // view.
        RuntimeEnvironment.setQualifiers("+land")
        controller.recreate()
        idle()
        val activity = controller.get()
        // The view model survives recreation, so the new view finds the same step objects and
        // replays them onto its new cover.
        assertEquals(steps, activity.steps().undoSteps)
        assertEquals(0x80, activity.coverAlpha())
    }
}
