/*
 * Draws a labelled switch bound to the shared autoNext state. Toggling it updates that state,
 * saves the value under the "autoNext" preference key and reports the change as a setting_change
 * event.
 */
package com.galtedex.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class AutoNextSwitchRow(
    private val prefs: SharedPreferences,
    private val api: YueApi,
    private val autoNext: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("自动播放下一集", modifier = Modifier.weight(1f), color = darkText)
            // Keyed on prefs and api, so the same callback object is reused across recompositions
            // until either of them changes.
            val onCheckedChange = remember<(Boolean) -> Unit>(prefs, api) {
                {change: Boolean ->
                    autoNext.value = change
                    // apply commits in memory at once and writes to disk in the background, so the
                    // toggle never waits on storage.
                    prefs.edit().putBoolean("autoNext", change).apply()
                    // No event is sent when accounts is null; otherwise detail reads e.g.
                    // "autoNext=false".
                    api.accounts?.event("setting_change", detail = "autoNext=" + change)
                }
            }
            Switch(checked
                    = autoNext.value, onCheckedChange = onCheckedChange)
        }
    }
}
