/*
 * Decides whether a touch drag that starts within edge of the left side becomes a back gesture.
 * Callers feed down, then move for each update, then release or cancel. release reports success,
 * and progress gives the drag fraction for visual feedback.
 */
package com.galtedex.app

import kotlin.math.max

class BackSwipeTracker(private val edge: Float, private val slop: Float) {
    var claimed = false
        private set

    private var candidate = false
    private var cancelled = false
    private var startX = 0f
    private var startY = 0f
    var distance = 0f
        private set
    private var threshold = 1f

    val progress: Float
        get() = (distance / threshold).coerceIn(0f, 1f)

    fun down(x: Float, y: Float, width: Float, enabled: Boolean) {
        reset()
        startX = x
        startY = y
        candidate = enabled && x in 0f..edge
        // The threshold is the larger of 2.5 edge widths or 18% of the width; edge 20 and width
        // 1000 give 180.
        threshold = max(edge * 2.5f, width * 0.18f)
    }

    fun move(x: Float, y: Float): Boolean {
        if (cancelled) return claimed
        distance = (x - startX).coerceAtLeast(0f)
        if (candidate && !claimed) {
            val dx = x - startX
            val dy = Math.abs(y - startY)
            // Claim a clearly horizontal rightward drag; drop the candidate on leftward or vertical movement.
            if (dx > slop && dx > dy * 1.2f) claimed = true
            else if (dx < -slop || dy > slop) candidate = false
        }
        return claimed
    }

    fun cancel() {
        candidate = false
        cancelled = true
    }

    fun release(): Boolean {
        // Only a claimed, uncancelled drag that reaches the threshold succeeds, and the state
        // resets either way.
        val go = claimed && !cancelled && distance >= threshold
        reset()
        return go
    }

    fun reset() {
        claimed = false
        candidate = false
        cancelled = false
        distance = 0f
    }
}
