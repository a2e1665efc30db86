/*
 * Keeps a rolling in-memory log of ad events, published as a StateFlow. An Attempt traces one
 * request: it reports each event type at most once, forwards four known types to Ops.emit, and
 * records every reported type in the log. clear empties the log and deletes its file.
 */
package com.galtedex.app

import android.content.Context
import android.os.SystemClock
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AdTelemetry {
    private val mutableEvents = MutableStateFlow<List<String>>(emptyList())
    val events: StateFlow<List<String>> = mutableEvents.asStateFlow()

    @Synchronized fun clear(context: Context) {
        mutableEvents.value = emptyList(); File(context.filesDir, "ad-events-v1.json").delete()
    }

    @Synchronized private fun record(value: String) {
        // Only the newest 40 entries are kept; a 41st entry drops the oldest.
        mutableEvents.value = (mutableEvents.value + value).takeLast(40)
    }

    class Attempt(private val context: Context, private val format: AdFormat = AdFormat.SPLASH) {
        private val started = SystemClock.elapsedRealtime(); private val sent = linkedSetOf<String>()
        @Synchronized fun emit(type: String, code: Int = 0) {
            // When YueAds.allowed(context) is false, the early return skips sent.add, so that type
            // can still be reported later. A repeated type returns here.
            if (!YueAds.allowed(context) || !sent.add(type)) return
            val event = when (type) {
                "request" -> "ad_request"; "load_success" -> "ad_fill"
                "impression" -> "ad_show"; "click" -> "ad_click"; else -> null
            }
            // Types outside the four mapped ones, such as completed_ types, are only logged
            // locally.
            event?.let { Ops.emit(it, slot = AdConfiguration.getCurrent().placement(format), label = format.name.lowercase()) }
            // For example, type click with code 0, reported 1520 ms after construction, gives
            // "<label> · click · 0 · 1520ms".
            record("${format.label} · $type · $code · ${SystemClock.elapsedRealtime() - started}ms")
        }
    }

    /** Starts the trace of one video ad request for its scenario's format. */
    fun begin(context: Context, sdk: AdSdk, scenario: AdPolicy.Scenario, automatic: Boolean): Attempt =
        Attempt(context.applicationContext, scenario.format)

    /** Records how the request ended. */
    fun completed(trace: Attempt, result: VideoAdResult) = trace.emit("completed_${result.name.lowercase()}")
}
