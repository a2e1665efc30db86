package com.galtedex.app

class AdSession {
    /**
     * States only move forward; FINISHED is final.
     */
    enum class State { LOADING, PRESENTING, SHOWN, FINISHED }

    var state: State = State.LOADING
        private set
    /**
     * Limits reward to once per session even if reported twice.
     */
    private var rewardGranted = false

    // Returns false when the prepared opportunity must be discarded without displaying.
    fun present(foreground: Boolean, consent: Boolean): Boolean {
        if (state != State.LOADING) return false
        return if (foreground && consent) {
            state = State.PRESENTING
            true
        } else {
            finish()
            false
        }
    }

    // No reward can be delivered before the provider reports a real impression.
    fun impression(): Boolean {
        if (state != State.PRESENTING) return false
        state = State.SHOWN
        return true
    }

    fun reward(valid: Boolean): Boolean {
        if (!valid || rewardGranted || state != State.SHOWN) return false
        rewardGranted = true
        return true
    }

    /**
     * Once presenting starts, a timeout no longer ends the session.
     */
    fun timeout(): Boolean = if (state == State.LOADING) finish() else false

    fun finish(): Boolean {
        // True only on the first call, so closing work runs once.
        if (state == State.FINISHED) return false
        state = State.FINISHED
        return true
    }
}
