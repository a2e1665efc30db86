/*
 * Suspends for the shorter of SplashTiming.LOAD_MS and the time SplashTiming says remains since
 * startedAt; if attempt.timeout() then returns true, it traces, reports and records the timeout
 * and runs the current finish callback.
 */
package com.galtedex.app

import android.app.Activity
import android.os.SystemClock
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun awaitSplashTimeout(
    startedAt: Long,
    attempt: AdAttempt,
    trace: AdTelemetry.Attempt,
    activity: Activity,
    finished: State<() -> Unit>
) {
    val remaining = SplashTiming.remaining(startedAt, SystemClock.elapsedRealtime())
    delay(minOf(SplashTiming.LOAD_MS, remaining))
    if (attempt.timeout()) {
        trace.emit("timeout")
        YueAds.report("广告加载超时，已继续使用")
        YueAds.recordResult(activity, "广告加载超时，已继续使用")
        finished.value()
    }
}
