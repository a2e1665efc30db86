/*
 * Labels the speed control: 倍速 at exactly 1×, otherwise the rate with a × sign, so 1.5 shows 1.5×.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.Color

@Composable
fun RowScope.SpeedLabel(speed: MutableFloatState) {
    Text(if (speed.floatValue == 1f) "倍速" else "${speed.floatValue}×", color = Color.White)
}
