/*
 * Wraps back as a no-argument callback holding the media navigation, back stack and route state it
 * forwards.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class BrowseBackRoute(
    private val mediaNavigation: MediaNavigation,
    private val stack: SnapshotStateList<String>,
    private val route: MutableState<String>
) : () -> Unit {
    /**
     * Every call passes the same shared state objects given at construction.
     */
    override fun invoke() {
        back(
            mediaNavigation = mediaNavigation,
            stack = stack,
            route = route
        )
    }
}
