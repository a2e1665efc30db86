/*
 * Sorts one touch on the player into a gesture. down records the start point and sets PENDING.
 * move turns PENDING into a brightness or volume drag, a seek, or a cancel once movement passes
 * the slop. hold turns a still press in a side zone into BOOST, and up resets to IDLE. Callers
 * read mode and left between calls and scale drag distance with fraction or horizontalFraction.
 */
package com.galtedex.app

class PlayerGestureTracker(private val slop: Float) {
    enum class Mode { IDLE, PENDING, BRIGHTNESS, VOLUME, SEEK, BOOST, CANCELLED }

    var mode = Mode.IDLE
        private set

    var left = true
        private set

    private var startX = 0f
    private var startY = 0f
    private var side = false

    fun down(x: Float, y: Float, width: Float) {
        startX = x
        startY = y
        left = x < width / 2
        // Side zones leave out the middle tenth of the width: on a 1000-wide view, x below 450 or
        // above 550.
        side = x < width * 0.45f || x > width * 0.55f
        mode = Mode.PENDING
    }

    fun move(x: Float, y: Float): Mode {
        if (mode == Mode.PENDING) {
            val dx = kotlin.math.abs(x - startX)
            val dy = kotlin.math.abs(y - startY)
            mode =
                when {
                    // A drag counts as vertical only when dy exceeds 1.2 times dx, so diagonal
                    // moves fall through to the later checks.
                    dy > slop && dy > dx * 1.2f && side -> if (left) {
                        Mode.BRIGHTNESS
                    } else {
                        Mode.VOLUME
                    }
                    dy > slop && dy > dx * 1.2f -> Mode.CANCELLED
                    dx > slop && dx > dy * 1.2f -> Mode.SEEK
                    // Diagonal motion past twice the slop cancels instead of staying PENDING
                    // forever.
                    maxOf(dx, dy) > slop * 2 -> Mode.CANCELLED
                    else -> Mode.PENDING
                }
        }
        return mode
    }

    fun hold(): Boolean {
        if (mode != Mode.PENDING || !side) return false
        mode = Mode.BOOST
        return true
    }

    fun up(): Boolean {
        val wasPending = mode == Mode.PENDING
        mode = Mode.IDLE
        return wasPending
    }

    fun cancel() {
        mode = Mode.CANCELLED
    }

    /**
     * A drag of 70% of the height gives 1.0. Upward moves are positive, and the divisor is at
     * least 1.
     */
    fun fraction(y: Float, height: Float): Float = (startY - y) / (height * 0.7f).coerceAtLeast(1f)

    fun horizontalFraction(x: Float, width: Float): Float = (x - startX) / width.coerceAtLeast(1f)
}
