package com.galtedex.app

import kotlinx.coroutines.CompletableDeferred

/**
 * Lets at most [capacity] blocks run at once. Once more than 64 requests are
 * queued, the oldest one that is no longer visible is skipped. A released slot
 * goes to the first visible waiter, or else to the oldest waiter.
 */
internal class PosterSlots(private val capacity: Int) {
    private class Waiter(val visible: () -> Boolean) {
        val ready = CompletableDeferred<Unit>()
        var granted = false
    }
    private val waiting = mutableListOf<Waiter>()
    private var running = 0

    suspend fun <R> run(visible: () -> Boolean, block: suspend () -> R): R {
        val waiter = Waiter(visible)
        synchronized(this) {
            if (running < capacity) {
                running++
                waiter.granted = true
                waiter.ready.complete(Unit)
            } else {
                waiting.add(waiter)
                // Drops at most one invisible waiter per enqueue, and none if all are visible, so
                // the queue can exceed 64.
                if (waiting.size > 64) waiting.firstOrNull { !it.visible() }?.let {
                    waiting.remove(it); it.ready.completeExceptionally(PosterWorkSkipped())
                }
            }
        }
        try {
            waiter.ready.await()
            return block()
        } finally {
            synchronized(this) {
                waiting.remove(waiter)
                // Only a waiter that held a slot passes it on, so a skipped or cancelled queued
                // waiter leaves running unchanged.
                if (!waiter.granted) return@synchronized
                val next = waiting.firstOrNull { it.visible() } ?: waiting.firstOrNull()
                // Handing the slot straight to the next waiter keeps running the same; it drops
                // only when nobody waits.
                if (next == null) { running-- } else {
                    waiting.remove(next); next.granted = true; next.ready.complete(Unit)
                }
            }
        }
    }
}
