/*
 * Routes each touch event of a decor view through a BackSwipeTracker before the child handler sees
 * it. When the tracker claims a stroke, the child gets one synthetic cancel. A hint drawable is
 * then added to the decor's overlay and redrawn on each move, and later events of that stroke are
 * consumed. On release the hint is removed, and back runs only if release reports a trigger. Each
 * ACTION_DOWN resets prior state.
 */
package com.galtedex.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.max

/** Edge-swipe back gesture on a window's decor view, with a floating arrow hint. */
class WindowBackSwipe(private val decor: View) {
    /**
     * Density turns the dp numbers below into pixels; for example, edge 28f * density is 56 px at
     * density 2.
     */
    private val density = decor.resources.displayMetrics.density
    private val tracker = BackSwipeTracker(
        edge = 28f * density,
        slop = ViewConfiguration.get(decor.context).scaledTouchSlop.toFloat()
    )
    private val hint = object : Drawable() {
        var y = 0f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        override fun draw(canvas: Canvas) {
            // At density 2, the circle's centre sits at x 24 px for progress 0 and 80 px for
            // progress 1.
            val x = 12f * density + 28f * density * tracker.progress
            paint.color = Color.argb(220, 32, 32, 36)
            paint.style = Paint.Style.FILL
            canvas.drawCircle(x, y, 20f * density, paint)
            paint.color = Color.WHITE
            paint.strokeWidth = 2.5f * density
            paint.strokeCap = Paint.Cap.ROUND
            canvas.drawLine(x + 3f * density, y - 7f * density, x - 4f * density, y, paint)
            canvas.drawLine(x - 4f * density, y, x + 3f * density, y + 7f * density, paint)
        }

        // Alpha and colour filters are ignored because draw sets fixed paint colours.
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    fun dispatch(event: MotionEvent, enabled: Boolean, child: (MotionEvent) -> Boolean, back: () -> Unit): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                reset()
                tracker.down(event.x, event.y, decor.width.toFloat(), enabled)
                // Keeps the circle's centre at least 48dp from the top and bottom. The max covers
                // windows shorter than 96dp, where both bounds become 48dp.
                hint.y = event.y.coerceIn(48f * density, max(48f * density, decor.height - 48f * density))
            }

            MotionEvent.ACTION_MOVE -> {
                // Read before move so the takeover steps run only on the first move that claims
                // the stroke.
                val wasClaimed = tracker.claimed
                // Abandon the swipe when disabled or when more than one finger is down.
                if (!enabled || event.pointerCount != 1) tracker.cancel()
                if (tracker.move(event.x, event.y)) {
                    if (!wasClaimed) {
                        // The swipe takes over the stroke, so the child gets a cancel.
                        MotionEvent.obtain(event).also { cancel ->
                            cancel.action = MotionEvent.ACTION_CANCEL
                            try {
                                child(cancel)
                            } finally {
                                // The copy is recycled in finally, so it is released even if child
                                // throws.
                                cancel.recycle()
                            }
                        }
                        // Bounds span the whole decor so the hint can be drawn at any touch
                        // height.
                        hint.setBounds(0, 0, decor.width, decor.height)
                        decor.overlay.add(hint)
                    }
                    hint.invalidateSelf()
                    return true
                }
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                tracker.cancel()
                // For a stroke already claimed, the hint is removed and the event is consumed
                // rather than passed to the already cancelled child.
                if (tracker.claimed) {
                    decor.overlay.remove(hint)
                    return true
                }
            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                val claimed = tracker.claimed
                // A cancel or a disabled state abandons the swipe; otherwise the final position
                // goes through move before release decides whether back fires.
                if (event.actionMasked == MotionEvent.ACTION_CANCEL || !enabled) tracker.cancel()
                else tracker.move(event.x, event.y)
                val trigger = tracker.release()
                decor.overlay.remove(hint)
                // Uses claimed as read before cancel and release, so the end of a claimed stroke
                // is consumed and never reaches child.
                if (claimed) {
                    if (trigger) back()
                    return true
                }
            }
        }
        // While claimed, child is not called at all.
        return tracker.claimed || child(event)
    }

    /**
     * Can also be called from outside to drop a half-tracked swipe and its hint.
     */
    fun reset() {
        tracker.reset()
        decor.overlay.remove(hint)
    }
}
