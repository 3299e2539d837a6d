/*
 * undoSteps lists applied steps in replay order; redoSteps keeps undone steps until the next
 * stroke.
 */
package unnamed

import androidx.lifecycle.ViewModel

import cn.seldenix.open.count.model.StCoverPaintStep

/**
 * The step lists of the cover-paint screen, kept across configuration changes.
 */
class CoverPaintViewModel : ViewModel() {
    val undoSteps = ArrayList<StCoverPaintStep>()
    val redoSteps = ArrayList<StCoverPaintStep>()
}
