/*
 * Wraps the auto-play-next switch row in a full-width GlassPanel so it can be one lazy list item.
 */
package com.galtedex.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class AutoNextItem(
    private val prefs: SharedPreferences,
    private val api: YueApi,
    private val autoNext: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A fresh AutoNextSwitchRow is built on each composition and invoked with the panel's
        // ColumnScope receiver.
        GlassPanel(Modifier.fillMaxWidth()) { AutoNextSwitchRow(prefs, api, autoNext)(this) }
    }
}
