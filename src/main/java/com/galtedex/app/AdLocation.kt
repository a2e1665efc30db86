/*
 * Supplies a device location for ads at a user-chosen precision of 0, 1 or 2, kept in shared
 * preferences. attach tracks whether an activity is resumed, and precision combines that with the
 * choice, ad consent, permissions and the system location switch. request, run on the main thread,
 * first tries the freshest valid last-known fix. Otherwise it starts one current-location request
 * per enabled provider with an eight-second timeout and caches the first valid result. A
 * generation counter, bumped by every cancellation, turns stale callbacks and timeouts into
 * no-ops, and status publishes text for the current state.
 */
package com.galtedex.app

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object AdLocation {
    @Volatile private var cached: Location? = null
    @Volatile private var foreground = false
    /**
     * Each request captures this value when it starts. Any later change means that request was
     * cancelled.
     */
    private var generation = 0
    private val mutableStatus = MutableStateFlow("未开启位置服务")
    private val main = Handler(Looper.getMainLooper())
    /**
     * Cancellation signals of provider requests still outstanding. A non-empty list means a batch
     * is in flight.
     */
    private val requests = mutableListOf<CancellationSignal>()
    val status: StateFlow<String> = mutableStatus.asStateFlow()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("ads_privacy", Context.MODE_PRIVATE)

    /**
     * Tells a saved choice apart from the default 0 that choice returns when nothing was saved.
     */
    fun hasChoice(context: Context) = prefs(context).contains("location_precision_v1")

    fun choice(context: Context) = prefs(context).getInt("location_precision_v1", 0)

    fun scheduleFirstPrompt(context: Context, firstUse: Boolean) {
        if (
            StartupLocationPolicy.shouldSchedule(firstUse, YueAds.allowed(context), choice(context))
        ) {
            prefs(context).edit().putBoolean("location_startup_pending", true).apply()
        }
    }

    fun needsFirstPrompt(context: Context): Boolean =
        StartupLocationPolicy.shouldPrompt(
            prefs(context).getBoolean("location_startup_pending", false),
            YueAds.allowed(context),
            choice(context),
        )

    fun finishFirstPrompt(context: Context) {
        prefs(context).edit().putBoolean("location_startup_pending", false).apply()
    }

    fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Any failure, including a missing LocationManager, counts as location switched off.
     */
    fun systemEnabled(context: Context): Boolean =
        runCatching {
            LocationManagerCompat.isLocationEnabled(
                context.getSystemService(LocationManager::class.java)!!,
            )
        }.getOrDefault(false)

    /**
     * A result of 0 disables snapshots and requests. A result of 2 allows raw coordinates and the
     * GPS provider, and any other nonzero value gets approximated coordinates.
     */
    fun precision(context: Context): Int = AdLocationPolicy.precision(
        choice = choice(context),
        adsAllowed = YueAds.allowed(context),
        foreground = foreground,
        systemLocationEnabled = systemEnabled(context),
        coarse = granted(context, Manifest.permission.ACCESS_COARSE_LOCATION),
        fine = granted(context, Manifest.permission.ACCESS_FINE_LOCATION),
    )

    fun attach(activity: ComponentActivity) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    foreground = true
                    refreshStatus(activity)
                }
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_DESTROY -> {
                    foreground = false
                    clear()
                    refreshStatus(activity)
                }
                else -> Unit
            }
        }
        activity.lifecycle.addObserver(observer)
    }

    fun choose(context: Context, value: Int) {
        require(value in 0..2)
        // Clearing first drops a fix cached under the old choice and cancels requests started for
        // it.
        clear()
        prefs(context).edit().putInt("location_precision_v1", value).apply()
        refreshStatus(context)
    }

    private fun cancelRequests() {
        // Incrementing before anything else makes callbacks and the posted timeout of the
        // cancelled batch see a mismatched generation and return.
        generation++
        main.removeCallbacksAndMessages(null)
        // The list is emptied before the signals are cancelled. Each cancel is guarded, so one
        // failure does not leave the rest running.
        requests.toList().also { requests.clear() }.forEach {
            runCatching { it.cancel() }
        }
    }

    fun clear() {
        cancelRequests()
        cached = null
    }

    fun refreshStatus(context: Context) {
        // Checks run in order and the first failing one picks the text. For example, missing
        // permission is reported even when the system switch is also off.
        mutableStatus.value = when {
            choice(context) == 0 -> "未开启位置服务"
            !YueAds.allowed(context) -> "开启广告服务后可使用"
            !granted(context, Manifest.permission.ACCESS_COARSE_LOCATION) -> "未获得系统定位权限"
            !systemEnabled(context) -> "系统定位已关闭"
            !foreground -> "仅在使用应用时获取位置"
            snapshot(context) != null -> if (precision(context) == 2) "已获取精确位置" else "已获取大致位置"
            else -> if (precision(context) == 2) "已允许精确位置，按需获取" else "已允许大致位置，按需获取"
        }
        // Any state that makes precision 0 also discards the cached fix and cancels requests.
        if (precision(context) == 0) {
            clear()
        }
    }

    /**
     * A fix must have a positive timestamp no later than now. Its age in milliseconds is the
     * nanosecond difference divided by 1_000_000, so a fix taken 3_000_000_000 ns ago is 3000 ms
     * old. A missing accuracy is passed as 0f.
     */
    private fun valid(location: Location) =
        location.elapsedRealtimeNanos in 1..SystemClock.elapsedRealtimeNanos() &&
            AdLocationPolicy.valid(
                location.latitude,
                location.longitude,
                if (location.hasAccuracy()) location.accuracy else 0f,
                (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000,
            )

    fun snapshot(context: Context): Location? {
        val usablePrecision = precision(context)
        if (usablePrecision == 0) return null
        // The cached fix is sanitized again with the current precision. A fix stored as precise
        // therefore comes out approximated if precision has since dropped to 1.
        return cached?.takeIf(::valid)?.let { sanitized(it, usablePrecision) }
    }

    /**
     * Builds a fresh Location carrying only coordinates, accuracy and both timestamps. At
     * approximate precision an accuracy of 35 m is reported as 2000 m, while larger values stay as
     * they are.
     */
    private fun sanitized(location: Location, usablePrecision: Int) = Location("galtedex").apply {
        latitude = if (usablePrecision == 2) {
            location.latitude
        } else {
            AdLocationPolicy.approximate(location.latitude)
        }
        longitude = if (usablePrecision == 2) {
            location.longitude
        } else {
            AdLocationPolicy.approximate(location.longitude)
        }
        accuracy = if (usablePrecision == 2) location.accuracy else location.accuracy.coerceAtLeast(2_000f)
        time = location.time
        elapsedRealtimeNanos = location.elapsedRealtimeNanos
    }

    fun request(context: Context) {
        // Requests, their callbacks and the timeout all touch requests and generation on the main
        // thread. A call from another thread throws IllegalStateException here.
        check(Looper.myLooper() == Looper.getMainLooper())
        val appContext = context.applicationContext
        if (precision(appContext) == 0) {
            clear()
            refreshStatus(appContext)
            return
        }
        if (snapshot(appContext) != null) {
            refreshStatus(appContext)
            return
        }
        // Only one batch runs at a time. A call while a batch is outstanding returns without
        // restarting it.
        if (requests.isNotEmpty()) return
        cancelRequests()
        val requestGeneration = generation
        val manager = appContext.getSystemService(LocationManager::class.java)!!
        val providers = listOf(
            LocationManager.FUSED_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
        ).filter {
            // GPS is queried only at precise precision. Providers that are disabled, or whose
            // check throws, are skipped.
            it != LocationManager.GPS_PROVIDER || precision(appContext) == 2
        }.filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
        val lastKnown = providers.mapNotNull {
            runCatching { manager.getLastKnownLocation(it) }.getOrNull()
        }.filter(::valid).maxByOrNull { it.elapsedRealtimeNanos }
        if (lastKnown != null && precision(appContext) != 0) {
            cached = sanitized(lastKnown, precision(appContext))
            refreshStatus(appContext)
            return
        }

        mutableStatus.value = "正在获取位置…"
        for (provider in providers) {
            if (requestGeneration != generation) break
            val signal = CancellationSignal()
            requests += signal
            try {
                LocationManagerCompat.getCurrentLocation(
                    manager,
                    provider,
                    signal,
                    ContextCompat.getMainExecutor(appContext),
                ) { location ->
                    if (requestGeneration != generation) return@getCurrentLocation
                    // A null or invalid result is ignored, and its signal stays listed until the
                    // timeout. The first valid result caches the fix and cancels the other
                    // providers.
                    if (precision(appContext) != 0 && location != null && valid(location)) {
                        cached = sanitized(location, precision(appContext))
                        cancelRequests()
                        refreshStatus(appContext)
                    }
                }
            } catch (e: RuntimeException) {
                // A provider that throws on start is taken off the list, so it no longer counts
                // toward an outstanding batch.
                requests.remove(signal)
                signal.cancel()
            }
        }
        if (requestGeneration != generation) return
        // No provider could be started, so the unavailable text is shown at once instead of after
        // the timeout.
        if (requests.isEmpty()) {
            mutableStatus.value = "暂未获取到位置，不影响播放"
            return
        }
        // If no valid fix arrived within 8_000 ms, the batch is cancelled and reported as
        // unavailable. A successful callback or a clear removes this post beforehand.
        main.postDelayed({
            if (requestGeneration == generation) {
                cancelRequests()
                mutableStatus.value = "暂未获取到位置，不影响播放"
            }
        }, 8_000)
    }
}
