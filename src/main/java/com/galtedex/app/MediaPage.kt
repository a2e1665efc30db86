package com.galtedex.app

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred
import kotlin.Result

/**
 * clickedAt defaults to the elapsed-realtime clock at construction, which keeps counting during
 * deep sleep.
 */
class MediaPage(
    val origin: MediaOrigin,
    val seriesId: String? = null,
    target: PlayTarget? = null,
    val source: String = "unknown",
    val clickedAt: Long = SystemClock.elapsedRealtime(),
    val slot: String? = null,
) {
    var target by mutableStateOf(target)
    /**
     * A failed load arrives as a Result value; only the first completion counts.
     */
    val initialDetail = CompletableDeferred<Result<Series>>()

    /** Whether the page has been opened; starts false. */
    var open by mutableStateOf(false)

    /** Whether the page is closing; starts false. */
    var closing by mutableStateOf(false)

    /** Whether the page is ready; starts false. */
    var ready by mutableStateOf(false)
}
