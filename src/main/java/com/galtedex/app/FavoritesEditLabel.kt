/*
 * Draws the favorites edit toggle's label as a composable lambda over a row scope, with the text
 * chosen from shared editing state.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

class FavoritesEditLabel(
    private val editing: MutableState<Boolean>,
) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = composer.bridge {
        // The done text shows while editing is true, and the edit text shows otherwise.
        Text(if (editing.value) "完成" else "编辑", color = textSecondary, fontSize = 12.sp)
    }
}
