/*
 * Shows the ranking description as small muted text, and redraws whenever the description state's
 * value changes.
 */
package com.galtedex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Suppress("FunctionName")
@Composable
internal fun RankingDescriptionItem(
    description: androidx.compose.runtime.MutableState<String>,
) {
    Text(
        description.value,
        color = mutedText,
        fontSize = 12.sp,
    )
}
