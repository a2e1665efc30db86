/*
 * Places PlayerSynopsis as a lazy list item inside MediaIdentity. It passes the series, the target
 * and both caller-owned synopsis flags through unchanged, so their state outlives this item.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PlayerSynopsisItem(
    private val series: Series?,
    private val target: PlayTarget,
    private val synopsisExpanded: MutableState<Boolean>,
    private val synopsisOverflow: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        MediaIdentity {
            PlayerSynopsis(series, target, synopsisExpanded, synopsisOverflow).invoke()
        }
    }
}
