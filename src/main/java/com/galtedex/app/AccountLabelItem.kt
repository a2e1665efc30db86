/*
 * Shows a given account message in fixed reddish 13sp text as a lazy list item, without touching
 * any state.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.AccountText(
    message: String,
) {
    Text(message, color = Color(0xFFB5432B), fontSize = 13.sp)
}
