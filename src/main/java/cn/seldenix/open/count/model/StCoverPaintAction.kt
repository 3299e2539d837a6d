/*
 * DRAW and WIPE label strokes; RESET clears everything recorded before it.
 */
package cn.seldenix.open.count.model

/**
 * @desc：涂抹步骤的动作
 */
enum class StCoverPaintAction {
    DRAW,
    WIPE,
    RESET
}
