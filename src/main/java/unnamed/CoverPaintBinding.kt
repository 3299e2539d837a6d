package unnamed

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat

import cn.seldenix.open.count.weight.StCoverPaintView

/**
 * The views of the layout activity_cover_paint.
 */
class CoverPaintBinding(
        val root: LinearLayoutCompat,
        val closeAction: ImageButton,
        val completedAction: ImageButton,
        val coverPaintView: StCoverPaintView,
        val drawAction: LinearLayout,
        val drawActionIcon: ImageView,
        val drawActionText: TextView,
        val helpAction: ImageButton,
        val resetAction: ImageButton,
        val revokeAction: ImageButton,
        val seekbar: View,
        val seekbarLayout: FrameLayout?,
        val wipeAction: LinearLayout,
        val wipeActionIcon: ImageView,
        val wipeActionText: TextView,
        val withdrawAction: ImageButton
)
