/*
 * Reports device startup through the account manager, looping until success, cancellation or a
 * rejecting status.
 */
package com.galtedex.app

import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.delay

// Retries with doubling backoff (capped at 60s); 400/403/409 responses end the attempts.
internal suspend fun startupDeviceSync(accounts: AccountManager) {
    var delayMs = 1500L
    while (true) {
        try {
            accounts.reportStartup()
            return
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation stops the loop instead of being swallowed below.
            throw error
        } catch (error: Exception) {
            if (error is ApiFailure && error.status in setOf(400, 403, 409)) return
        }
        delay(delayMs)
        // Waits run 1.5s, 3s, 6s, 12s, 24s, 48s, then stay at 60s.
        delayMs = min(delayMs * 2, 60_000L)
    }
}
