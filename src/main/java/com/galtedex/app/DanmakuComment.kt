/*
 * A single timed comment: id, playback position in milliseconds, text and color string.
 */
package com.galtedex.app

data class DanmakuComment(
    val id: String,
    val positionMs: Long,
    val text: String,
    val color: String = "#FFFFFF",
)
