/*
 * Wraps tab as a one-argument callback, forwarding the chosen route name with the captured back
 * stack and route state.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class TabRoute(private val stack: SnapshotStateList<String>, private val route: MutableState<String>) : (String) -> Unit {
    override fun invoke(next: String) {
        tab(
            stack = stack,
            route = route,
            next = next
        )
    }
}
