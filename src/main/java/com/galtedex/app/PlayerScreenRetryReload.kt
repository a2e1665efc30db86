/*
 * Backs off linearly and then bumps reload: a retryCount of 3 waits 3000 ms, and 0 reloads at
 * once.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

internal suspend fun playerScreenRetryReload(retryCount: MutableIntState, reload: MutableIntState) {
    delay(1_000L * retryCount.intValue)
    reload.intValue = reload.intValue + 1
}
