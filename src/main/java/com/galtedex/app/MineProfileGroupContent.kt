/*
 * Renders a profile group's body into a caller-supplied column. It draws a favorites row and a
 * settings row, each followed by a divider and each running its own callback when tapped. It then
 * shows offline preferences for the given library.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class MineProfileGroupContent(
    private val favorites: () -> Unit,
    private val settings: () -> Unit,
    private val library: OfflineLibrary
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        ProfileRow("heart", "追剧收藏", favorites, Coral)
        HorizontalDivider(color = SoftLine)
        ProfileRow("settings", "外观与播放设置", settings, Color(0xFF7DB4FF))
        HorizontalDivider(color = SoftLine)
        // A 13dp horizontal inset sets off the preferences block, and the true flag is passed
        // through unchanged.
        Box(Modifier.padding(horizontal = 13.dp, vertical = 4.dp)) {
            OfflinePreferences(library, true)
        }
    }
}
