/*
 * Calls the refresh lambda the State holds now and suspends until it returns.
 */
package com.galtedex.app

private suspend fun motionRefreshSettleRefresh(currentRefresh: androidx.compose.runtime.State<suspend () -> Unit>) {
    currentRefresh.value()
}
