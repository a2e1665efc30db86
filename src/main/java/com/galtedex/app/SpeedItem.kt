/*
 * Places the playback speed and quality section in a full-width GlassPanel as one lazy list item,
 * handing SpeedContent the shared prefs, api and speed state.
 */
package com.galtedex.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class SpeedItem(
    private val prefs: SharedPreferences,
    private val api: YueApi,
    private val speed: MutableState<Float>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        GlassPanel(Modifier.fillMaxWidth()) { SpeedContent(prefs, api, speed)(this) }
    }
}
