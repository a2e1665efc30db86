/*
 * Draws a sheet of radio rows that choose between the two fill-screen values: false is labelled
 * 完整画面 and true is labelled 铺满屏幕. Each row reads the current value through readFillScreen to mark
 * itself selected. A click writes the row's value with setFillScreen, then calls setSheet with
 * null and touch on the controls and interaction state. As a ColumnScope extension, it must be
 * invoked inside a Column.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PlayerDisplaySheetContent(
    private val fillScreen: MutableState<Boolean>,
    private val sheet: MutableState<String?>,
    private val controls: MutableState<Boolean>,
    private val interaction: MutableIntState,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text("画面显示", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 20.dp))
        // The pair list fixes the row order, with false first and then true.
        listOf(false to "完整画面", true to "铺满屏幕").forEach { (value, label) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(
                        readFillScreen(fillScreen) == value,
                        role = Role.RadioButton,
                        onClick = remember(fillScreen, value) {
                            {
                                setFillScreen(fillScreen, value)
                                setSheet(sheet, null)
                                touch(controls, interaction)
                            }
                        },
                    )
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null so that taps are handled by the row's selectable modifier, and
                // the button only shows the selected state.
                RadioButton(readFillScreen(fillScreen) == value, onClick = null)
                Text(label, Modifier.padding(start = 12.dp), color = darkText)
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}
