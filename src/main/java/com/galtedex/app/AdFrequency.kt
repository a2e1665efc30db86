package com.galtedex.app

class AdFrequency {
    private var opportunities = 0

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
}
