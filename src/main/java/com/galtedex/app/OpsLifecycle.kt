/*
 * Tracks how many activities are started to tell when the app enters and leaves the foreground. It
 * reports open and background events, foreground time in 30-second slices plus a final remainder,
 * and the time to first draw. It only works once registered as activity lifecycle callbacks. The
 * callbacks and the main-looper pulse run on the main thread. consentGranted starts reporting when
 * ops is turned on while the app is already visible.
 */
package com.galtedex.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.view.ViewTreeObserver

/** Reports app open, background, foreground time and start-up latency as ops events. */
object OpsLifecycle : Application.ActivityLifecycleCallbacks {
    @Volatile
    private var visible = 0
    /**
     * Set when an activity stops for a configuration change, so the restart that follows is not
     * counted as a new open. Cleared again on resume.
     */
    private var changing = false
    private var first = true
    private var foregroundAt = 0L
    private const val HEARTBEAT_MS = 30_000L
    private var reportedAt = 0L
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each run reports the time since the last report and then moves reportedAt forward, so slices
     * never overlap. reportedAt 0 means reporting is off.
     */
    private val pulse = object : Runnable {
        override fun run() {
            if (visible == 0 || reportedAt == 0L) return
            val now = SystemClock.elapsedRealtime()
            Ops.emit("foreground_ms", value = now - reportedAt)
            reportedAt = now
            handler.postDelayed(this, HEARTBEAT_MS)
        }
    }

    val foreground: Boolean get() = visible > 0

    fun consentGranted() {
        if (visible > 0) {
            reportedAt = SystemClock.elapsedRealtime()
            Ops.emit("open")
            handler.removeCallbacks(pulse)
            handler.postDelayed(pulse, HEARTBEAT_MS)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        visible++
        if (visible != 1 || changing) return
        val now = SystemClock.elapsedRealtime()
        foregroundAt = now
        val cold = first
        first = false
        // A cold start is measured from process start, a warm start from this callback.
        val start = if (cold) Process.getStartElapsedRealtime() else now
        val service = YueRuntime.api(activity)
        // With ops turned off, visibility is still counted but nothing is reported.
        if (service.accounts?.ops?.enabled != true) return
        Ops.emit("open")
        reportedAt = now
        handler.removeCallbacks(pulse)
        handler.postDelayed(pulse, HEARTBEAT_MS)
        val decor = activity.window.decorView
        // Measures the time until the activity's first draw.
        decor.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removing the listener makes the start latency report only once, on the first
                // draw.
                if (decor.viewTreeObserver.isAlive) decor.viewTreeObserver.removeOnPreDrawListener(this)
                Ops.emit(if (cold) "cold_start" else "warm_start", value = SystemClock.elapsedRealtime() - start)
                return true
            }
        })
    }

    override fun onActivityResumed(activity: Activity) {
        changing = false
    }

    override fun onActivityStopped(activity: Activity) {
        changing = activity.isChangingConfigurations
        // Clamped so that a stop with no matching start cannot make the count negative.
        visible = (visible - 1).coerceAtLeast(0)
        if (visible == 0 && !changing) {
            if (reportedAt > 0) {
                // Reports the time since the later of the foreground start and the last heartbeat.
                // For example, a heartbeat at 31000 ms and a stop at 45000 ms report 14000.
                Ops.emit("foreground_ms", value = SystemClock.elapsedRealtime() - maxOf(foregroundAt, reportedAt))
            }
            Ops.emit("background")
            handler.removeCallbacks(pulse)
            reportedAt = 0L
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
