/*
 * Shows a playback-speed selector with five fixed rates and a static note that quality is
 * automatic, limited to what the API provides. Picking a rate updates the shared speed state,
 * saves it under "speed" and sends a setting_change event.
 */
package com.galtedex.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

internal class SpeedContent(
    private val prefs: SharedPreferences,
    private val api: YueApi,
    private val speed: MutableState<Float>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text("播放倍速", color = darkText)
        // Keys come from Float.toString, e.g. 1f gives key "1.0" and label "1.0×".
        val options = listOf(0.75f, 1f, 1.25f, 1.5f, 2f).map { it.toString() to "${it}×" }
        // Uses the same conversion as the keys, so a stored 1f selects the "1.0" option.
        val selected = speed.value.toString()
        val onSelect = remember<(String) -> Unit>(prefs, api) {
            {value: String ->
                speed.value = value.toFloat()
                prefs.edit().putFloat("speed", speed.value).apply()
                api.accounts?.event("setting_change", detail = "speed=$value")
            }
        }
        MotionSegments(options = options, selected = selected, onSelect = onSelect)
        Text("画质", color = darkText)
        Text("自动：仅展示接口实际提供的画质", color = mutedText, fontSize = 12.sp)
    }
}
