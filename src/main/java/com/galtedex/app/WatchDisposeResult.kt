package com.galtedex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

@Composable
private fun WatchDisposeResult(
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
