/*
 * Shows the danmaku settings panel at full width, sending its edits to the danmaku state's update
 * and closing the sheet through its close action.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun ColumnScope.DanmakuSheetContent(
    danmaku: DanmakuState,
    sheet: MutableState<String?>,
    controls: MutableState<Boolean>,
    interaction: MutableIntState,
) {
    DanmakuSettingsPanel(
        settings = danmaku.settings,
        update = danmaku::update,
        close = {
            sheet.value = null
            touch(controls, interaction)
        },
        modifier = Modifier.fillMaxWidth(),
    )
}
