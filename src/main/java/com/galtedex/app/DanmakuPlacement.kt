/*
 * Binds a comment to a lane and scrolls it leftward from the right edge at pixelsPerMs, so its x
 * position and visibility follow from the playback position.
 */
package com.galtedex.app

data class DanmakuPlacement(
    val comment: DanmakuComment,
    val lane: Int,
    val width: Float,
    val pixelsPerMs: Float,
    val screenWidth: Float,
) {
    /**
     * At endMs, x reaches -width, so the text has fully left the screen; e.g. a 1000 px screen and
     * 200 px text at 0.125 px/ms gives 9,600 ms.
     */
    val endMs: Long
        get() = comment.positionMs + ((screenWidth + width) / pixelsPerMs).toLong()

    fun x(positionMs: Long): Float = screenWidth - ((positionMs - comment.positionMs) * pixelsPerMs)

    fun visible(positionMs: Long): Boolean = positionMs >= comment.positionMs && positionMs < endMs
}
