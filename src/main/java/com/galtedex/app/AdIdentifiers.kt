/*
 * Keeps one OAID reading for ad requests, usable only while an attached activity is resumed and
 * YueAds.sdkOaidAllowed passes. prepare fetches it once and records the outcome in result, which
 * drives summary and vendorFallbackAllowed. clear runs on pause or destroy and bumps a generation
 * counter, so a fetch still suspended at that moment is thrown away when it returns.
 */
package com.galtedex.app

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal object AdIdentifiers {
    @Volatile private var value: String? = null
    @Volatile private var foreground = false
    /**
     * Every clear and every fetch increments this. prepare compares it after the suspending read
     * to tell whether the read is still current.
     */
    private var generation = 0
    private var result = AdIdentifierState.NOT_REQUESTED

    fun isForeground() = foreground
    val summary get() = "OAID · 厂商服务 · ${result.label}"

    fun attach(activity: ComponentActivity) {
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> foreground = true
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_DESTROY -> {
                    foreground = false
                    clear()
                }
                else -> Unit
            }
        })
    }

    fun clear() {
        generation++
        value = null
        // A fetch interrupted mid-flight is reported as cancelled. Finished outcomes are left as
        // they were.
        if (result == AdIdentifierState.LOADING) result = AdIdentifierState.CANCELLED
    }

    fun snapshot(context: Context): String? =
        value.takeIf {
            foreground &&
                YueAds.sdkOaidAllowed(context) &&
                !usesLabIdentityOnly(context)
        }

    suspend fun prepare(context: Context) {
        if (!YueAds.sdkOaidAllowed(context)) {
            clear()
            result = AdIdentifierState.DISABLED
            return
        }
        if (usesLabIdentityOnly(context)) {
            result = AdIdentifierState.LAB
            return
        }
        if (!foreground) {
            result = AdIdentifierState.CANCELLED
            return
        }
        // A stored value is reused, and only clear resets it to null.
        if (value != null) return
        val ticket = generation + 1
        generation = ticket
        result = AdIdentifierState.LOADING
        val reading = AccountDeviceReport.oaid(context.applicationContext)
        // Example: generation is 4, so the fetch takes ticket 5. If a pause during the read makes
        // clear raise it to 6, then 6 != 5 and the reading is dropped, leaving result at
        // CANCELLED.
        if (generation != ticket || !foreground || !YueAds.sdkOaidAllowed(context)) return
        value = reading.value
        result = when (reading.status) {
            "available" -> AdIdentifierState.AVAILABLE
            "restricted" -> AdIdentifierState.RESTRICTED
            "timeout" -> AdIdentifierState.TIMEOUT
            else -> AdIdentifierState.UNAVAILABLE
        }
    }

    /**
     * This is true only after a fetch finished with a status other than available, restricted or
     * timeout.
     */
    fun vendorFallbackAllowed(context: Context): Boolean =
        foreground &&
            YueAds.sdkOaidAllowed(context) &&
            !usesLabIdentityOnly(context) &&
            result == AdIdentifierState.UNAVAILABLE

    fun usesLabIdentityOnly(context: Context): Boolean = false
}
