/*
 * Holds Compose-observable overlay state and persists settings in private shared preferences.
 * Settings are loaded and normalized at construction. update is the only way to change them, and
 * it writes them back.
 */
package com.galtedex.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class DanmakuState(private val context: Context) {
    private val storage = context.getSharedPreferences("danmaku-v1", Context.MODE_PRIVATE)
    /**
     * curated and colored are not read here, so they start at their defaults.
     */
    var settings by mutableStateOf(DanmakuSettings(
        enabled = storage.getBoolean("enabled", false),
        rows = storage.getInt("rows", 3),
        opacity = storage.getFloat("opacity", 0.9f),
        speed = storage.getFloat("speed", 1f),
        fontScale = storage.getFloat("font", 1f),
    ).normalized())
        private set
    var comments by mutableStateOf<List<DanmakuComment>>(emptyList())
    var loaded by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    fun update(value: DanmakuSettings) {
        // curated is always reset to false and colored to true, and any stored values for them are
        // removed. apply writes asynchronously.
        settings = value.copy(curated = false, colored = true).normalized()
        storage.edit()
            .putBoolean("enabled", settings.enabled)
            .putInt("rows", settings.rows)
            .putFloat("opacity", settings.opacity)
            .putFloat("speed", settings.speed)
            .putFloat("font", settings.fontScale)
            .remove("curated")
            .remove("colored")
            .apply()
    }
}
