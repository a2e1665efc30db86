/*
 * Splash time budgets and remaining-time math, in milliseconds.
 */
package com.galtedex.app

internal object SplashTiming {
    const val TOTAL_MS = 10_000L
    const val LOAD_MS = 4_000L
    const val SHOW_MS = 5_000L

    /**
     * Negative elapsed time counts as zero, and the result never goes below zero.
     */
    fun remaining(startedAt: Long, now: Long, totalMs: Long = TOTAL_MS): Long =
        (totalMs - (now - startedAt).coerceAtLeast(0L)).coerceAtLeast(0L)

    /**
     * Rounds up, so 9999 ms left gives 10 seconds and 0 ms gives 0.
     */
    fun secondsRemaining(startedAt: Long, now: Long, totalMs: Long): Int =
        ((remaining(startedAt, now, totalMs) + 999L) / 1000L).toInt()
}
