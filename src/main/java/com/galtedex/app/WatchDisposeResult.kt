package com.galtedex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

@Composable
internal fun WatchDisposeResult(
    id: String,
    information: Series?,
    playSource: String,
    placement: String,
) {
    val openedAttempt = remember { BooleanArray(1) }
    // Runs when id changes or the screen leaves composition; captured arguments date from that
    // id's first composition.
    DisposableEffect(id) {
        onDispose {
            watchScreenUnresolved(openedAttempt, id, information, playSource, placement)
        }
    }
}

/**
 * Reports, once per screen, a series page that was left while its details were still unresolved,
 * with where it was opened from and its placement slot.
 */
internal fun watchScreenUnresolved(openedAttempt: BooleanArray, id: String, information: Series?, playSource: String, placement: String) {
    if (openedAttempt[0] || information != null) return
    openedAttempt[0] = true
    Ops.emit("detail_unresolved", series = id, source = playSource, slot = placement.ifEmpty { null })
}
