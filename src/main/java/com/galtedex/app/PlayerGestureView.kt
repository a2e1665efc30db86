/*
 * Turns raw touch events into player callbacks. A PlayerGestureTracker classifies each
 * single-pointer drag, while this view owns the timing for taps, double taps and the long-press
 * hold. A down event arms the hold timer and may settle a pending first tap. Moves go to the level
 * or seek callbacks once the tracker reports a mode. Up finishes any active drag and then reports
 * a tap at once, reports a double tap, or defers a single tap until the double-tap timeout passes.
 * The levelActive and seekActive flags make a started drag finish once: through up with success,
 * or through cancelTouch without it.
 */
package com.galtedex.app

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

/**
 * Full-area video gesture layer: tap, double tap, long-press boost, horizontal seek,
 * and vertical brightness and volume adjustment.
 */
class PlayerGestureView(context: Context) : View(context) {
    var tap: () -> Unit = {}
    var doubleTap: () -> Unit = {}
    /**
     * Returns whether a boost actually started; false makes the hold runnable cancel the tracker
     * for the rest of this touch.
     */
    var beginBoost: () -> Boolean = { false }
    var endBoost: () -> Unit = {}
    var beginLevel: (Boolean) -> Unit = {}
    var changeLevel: (Boolean, Float) -> Unit = { _, _ -> }
    var finishLevel: () -> Unit = {}
    /**
     * Returns whether seeking may start; false cancels the tracker, so no changeSeek or finishSeek
     * follows for that drag.
     */
    var beginSeek: () -> Boolean = { false }
    var changeSeek: (Float) -> Unit = {}
    /**
     * Receives true when the finger lifts normally and false when the drag is cancelled.
     */
    var finishSeek: (Boolean) -> Unit = {}
    var gesturesEnabled = true
        set(value) { if (field && !value) cancelGesture(); field = value }
    private val tracker = PlayerGestureTracker(ViewConfiguration.get(context).scaledTouchSlop.toFloat())
    private val doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout().toLong()
    private val doubleTapSlop = ViewConfiguration.get(context).scaledDoubleTapSlop.toFloat()
    /**
     * Event time of a brief first tap waiting for a possible second tap; it is non-null only while
     * confirmSingle is posted.
     */
    private var firstUp: Long? = null
    private var firstX = 0f
    private var firstY = 0f
    /**
     * Set on down when that press falls within the timeout and slop of the pending first tap, and
     * consumed on the next up.
     */
    private var secondTap = false
    private var levelActive = false
    private var seekActive = false
    /**
     * Runs when no second down came within the double-tap timeout, so the deferred tap is
     * delivered through performClick.
     */
    private val confirmSingle = Runnable { firstUp = null; performClick() }
    /**
     * Fires after the long-press timeout; the tracker decides whether this touch still qualifies
     * as a hold.
     */
    private val hold = Runnable {
        if (gesturesEnabled && tracker.hold() && !beginBoost()) tracker.cancel()
    }
    init {
        isClickable = true
        contentDescription = "视频手势区：双击暂停或继续播放，左右滑动快进后退，两侧长按两倍速，左侧上下滑动调亮度，右侧上下滑动调音量"
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * Every click path, including accessibility actions, reaches tap through here, while super
     * keeps the standard click listener and accessibility event.
     */
    override fun performClick(): Boolean {
        super.performClick()
        tap()
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Resets timers, tracker and drag flags so each down starts clean, but keeps
                // firstUp so this press can still pair with a pending tap.
                cancelTouch()
                val previous = firstUp
                if (previous != null) {
                    val dx = event.x - firstX
                    val dy = event.y - firstY
                    // With a 300 ms timeout, a first up at 1000 and a down at 1250 with dx 10, dy
                    // 0 and a slop of 100 gives 250 in range and 100 <= 10000, so this is a second
                    // tap.
                    secondTap = gesturesEnabled &&
                        event.eventTime - previous in 0..doubleTapTimeout &&
                        dx * dx + dy * dy <= doubleTapSlop * doubleTapSlop
                    removeCallbacks(confirmSingle)
                    firstUp = null
                    // A new touch that is not a second tap confirms the pending single tap.
                    if (!secondTap) performClick()
                }
                firstX = event.x
                firstY = event.y
                tracker.down(event.x, event.y, width.toFloat())
                if (gesturesEnabled) postDelayed(hold, ViewConfiguration.getLongPressTimeout().toLong())
                // Keep parents from intercepting this gesture.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // A second finger, or a finger leaving the view's bounds, cancels everything,
                // including any pending single tap.
                if (event.pointerCount != 1 || event.x !in 0f..width.toFloat() || event.y !in 0f..height.toFloat()) {
                    cancelGesture()
                    return true
                }
                val mode = tracker.move(event.x, event.y)
                // Once the tracker leaves PENDING, the long press can no longer fire for this
                // touch.
                if (mode != PlayerGestureTracker.Mode.PENDING) removeCallbacks(hold)
                if (gesturesEnabled && (mode == PlayerGestureTracker.Mode.BRIGHTNESS || mode == PlayerGestureTracker.Mode.VOLUME)) {
                    if (!levelActive) {
                        levelActive = true
                        beginLevel(tracker.left)
                    }
                    changeLevel(tracker.left, tracker.fraction(event.y, height.toFloat()))
                }
                if (gesturesEnabled && mode == PlayerGestureTracker.Mode.SEEK) {
                    if (!seekActive) {
                        // beginSeek is asked only once per drag; after a refusal the cancelled
                        // tracker keeps later moves out of SEEK.
                        seekActive = beginSeek()
                        if (!seekActive) tracker.cancel()
                    }
                    if (seekActive) changeSeek(tracker.horizontalFraction(event.x, width.toFloat()))
                }
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(hold)
                // Called on every up even when no boost began, so the callback must tolerate that.
                endBoost()
                if (levelActive) {
                    levelActive = false
                    finishLevel()
                }
                if (seekActive) {
                    seekActive = false
                    finishSeek(true)
                }
                if (tracker.up()) {
                    // Presses at least as long as the long-press timeout, or any press while
                    // gestures are disabled, report a tap at once without waiting for a double
                    // tap.
                    val brief = event.eventTime - event.downTime < ViewConfiguration.getLongPressTimeout()
                    if (!gesturesEnabled || !brief) performClick()
                    else if (secondTap) doubleTap()
                    else {
                        firstUp = event.eventTime
                        postDelayed(confirmSingle, doubleTapTimeout)
                    }
                }
                secondTap = false
                // Returns interception control to parents now that the touch is over.
                parent?.requestDisallowInterceptTouchEvent(false)
            }
            // Adding a second pointer counts as cancelling the gesture.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> cancelGesture()
        }
        return true
    }

    /** Cancels timers and gestures, for example after a touch leaves this view. */
    fun cancelGesture() {
        removeCallbacks(confirmSingle)
        firstUp = null
        cancelTouch()
    }

    /**
     * Unlike cancelGesture, this leaves firstUp and confirmSingle in place, so ACTION_DOWN can
     * still pair a new press with a pending first tap.
     */
    private fun cancelTouch() {
        secondTap = false
        removeCallbacks(hold)
        tracker.cancel()
        endBoost()
        if (levelActive) {
            levelActive = false
            finishLevel()
        }
        if (seekActive) {
            seekActive = false
            finishSeek(false)
        }
        parent?.requestDisallowInterceptTouchEvent(false)
    }

    /**
     * The tracker's side and fractions were computed against the old width and height, so any
     * gesture in progress is dropped.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        cancelGesture()
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        if (!hasWindowFocus) cancelGesture()
        super.onWindowFocusChanged(hasWindowFocus)
    }

    override fun onDetachedFromWindow() {
        cancelGesture()
        super.onDetachedFromWindow()
    }
}
