package cn.seldenix.open.count.model

import android.graphics.Path

/**
 * @desc：涂抹步骤
 *
 * A DRAW or WIPE step keeps its stroke's path and width in the cover layer's pixels, which are
 * the main body's photo pixels once a photo is set. A RESET step needs neither.
 */
class StCoverPaintStep(
        val action: StCoverPaintAction,
        val path: Path = Path(),
        val strokeWidth: Float = 0F
)
