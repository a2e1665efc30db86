package com.galtedex.app

import android.os.SystemClock

/** Reports animation frames, stamped with the uptime clock, to an optional listener. */
object MotionTrace {
    /**
     * Volatile so a listener set on another thread is seen by frames.
     */
    @Volatile
    var listener: ((kind: String, uptimeMs: Long, value: Float) -> Unit)? = null

    fun frame(kind: String, value: Float) {
        // The listener is read once, so clearing it concurrently cannot break the call.
        listener?.invoke(kind, SystemClock.uptimeMillis(), value)
    }
}
