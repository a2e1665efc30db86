/*
 * Function object that takes a History and hands it to openHistory. The offline library, store,
 * navigation, route stack, route state, API and series-id state it captured at construction are
 * passed along with it.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class AccountHistoryOpener(
    private val offline: OfflineLibrary,
    private val store: LocalStore,
    private val mediaNavigation: MediaNavigation,
    private val stack: SnapshotStateList<String>,
    private val routeDelegate: MutableState<String>,
    private val api: YueApi,
    private val seriesIdDelegate: MutableState<String?>,
) : (History) -> Unit {
    override fun invoke(history: History) = openHistory(offline, store, mediaNavigation, stack, routeDelegate, api, seriesIdDelegate, history)
}
