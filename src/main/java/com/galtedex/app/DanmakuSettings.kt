/*
 * Holds display preferences for the comment overlay. normalized clamps each numeric field into
 * range and replaces NaN or infinite floats with defaults.
 */
package com.galtedex.app

data class DanmakuSettings(
    val enabled: Boolean = false,
    val rows: Int = 3,
    val opacity: Float = 0.9f,
    val speed: Float = 1f,
    val fontScale: Float = 1f,
    val curated: Boolean = false,
    val colored: Boolean = true,
) {
    /**
     * For example, speed 3 becomes 2, rows 0 becomes 1, and a NaN opacity becomes 0.9.
     */
    fun normalized(): DanmakuSettings = copy(
        rows = rows.coerceIn(1, 8),
        opacity = if (opacity.isFinite()) opacity.coerceIn(0.1f, 1f) else 0.9f,
        speed = if (speed.isFinite()) speed.coerceIn(0.5f, 2f) else 1f,
        fontScale = if (fontScale.isFinite()) fontScale.coerceIn(0.7f, 1.6f) else 1f,
    )
}
