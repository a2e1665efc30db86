/*
 * Callable clock that returns SystemClock.elapsedRealtime, in milliseconds since boot, counting
 * deep sleep.
 */
package com.galtedex.app

import android.os.SystemClock

internal data object ElapsedRealtimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
