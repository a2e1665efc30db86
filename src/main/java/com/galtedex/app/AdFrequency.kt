package com.galtedex.app

import android.content.Context
import android.os.SystemClock

class AdFrequency {
    private var opportunities = 0
    /** When each SDK and format last had an ad closed. */
    private val closed = mutableMapOf<Pair<AdSdk, AdFormat>, Long>()

    /** 上次放行的时间；累计三次机会且距上次放行至少 2 分钟才再次放行。 */
    private var lastAttempt: Long? = null

    fun acquire(now: Long): Boolean {
        opportunities += 1
        if (opportunities < 3) return false
        // A refusal here keeps the count, so the first call after the 2-minute gap passes.
        lastAttempt?.let { previous -> if (now - previous < 120_000) return false }
        opportunities = 0
        lastAttempt = now
        return true
    }

    /** An ad of one SDK and format may show again 2 minutes after the last one closed. */
    fun allow(context: Context, sdk: AdSdk, format: AdFormat, now: Long = SystemClock.elapsedRealtime()): Boolean =
        closed[sdk to format]?.let { now - it >= 120_000 } ?: true

    fun record(context: Context, sdk: AdSdk, format: AdFormat, now: Long = SystemClock.elapsedRealtime()) {
        closed[sdk to format] = now
    }
}
