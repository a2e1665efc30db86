/*
 * Stores a 30-minute ad-quiet deadline in shared preferences and bumps an observable counter on
 * each grant.
 */
package com.galtedex.app

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

object AdBenefits {
    const val QUIET_MS = 30 * 60_000L
    val changes = MutableStateFlow(0)
    fun until(context: Context): Long = context.getSharedPreferences("ads_privacy", Context.MODE_PRIVATE)
        .getLong("quiet_until", 0)
    /**
     * Never-granted (stored 0) yields a negative remainder, so false; granted ten minutes ago
     * leaves 1,200,000 ms, so true.
     */
    fun active(context: Context): Boolean = until(context) - System.currentTimeMillis() in 1..QUIET_MS
    fun grant(context: Context) {
        context.getSharedPreferences("ads_privacy", Context.MODE_PRIVATE).edit()
            .putLong("quiet_until", System.currentTimeMillis() + QUIET_MS).apply()
        changes.value += 1
    }
}
