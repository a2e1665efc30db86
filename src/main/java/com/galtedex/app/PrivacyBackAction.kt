/*
 * No-argument function object that calls back with the navigation, route stack and route state
 * captured when it was built.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class PrivacyBackAction(
    private val mediaNavigation: MediaNavigation,
    private val stack: SnapshotStateList<String>,
    private val routeDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() = back(mediaNavigation, stack, routeDelegate)
}
