/*
 * Sends ops events through one function whose fields are all optional. Each event is stamped with
 * wall-clock time and a new random UUID.
 */
package com.galtedex.app

import java.util.UUID

/** Forwards ops events to the active recorder while it is enabled. */
object Ops {
    /**
     * Volatile, so a recorder set on one thread is seen by emit on any other thread.
     */
    @Volatile
    var active: OpsEvents? = null

    fun emit(
        type: String,
        view: String? = null,
        series: String? = null,
        episode: String? = null,
        category: String? = null,
        source: String? = null,
        slot: String? = null,
        value: Long? = null,
        label: String? = null,
    ) {
        // Stops early if no recorder is set or it is turned off.
        val events = active?.takeIf { it.enabled } ?: return
        events.record(
            type,
            view,
            series,
            episode,
            category,
            source,
            slot,
            value,
            label,
            System.currentTimeMillis(),
            UUID.randomUUID().toString(),
        )
    }
}
