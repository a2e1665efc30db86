package com.galtedex.app

/**
 * One splash attempt: LOADING until the ad shows or the attempt ends. Every way out (timeout,
 * finish, a refused show) ends it once, so only the first caller runs the closing work.
 */
internal class AdAttempt {
    enum class Stage { LOADING, SHOWING, FINISHED }

    var stage = Stage.LOADING
        private set

    /** True only when the load timed out while still LOADING; a showing ad is not cut short. */
    fun timeout(): Boolean = if (stage == Stage.LOADING) finish() else false

    /** True on the first call only. */
    fun finish(): Boolean {
        if (stage == Stage.FINISHED) return false
        stage = Stage.FINISHED
        return true
    }

    /** LOADING moves to SHOWING when the ad may show; otherwise the attempt ends and false is returned. */
    fun show(canShow: Boolean): Boolean {
        if (stage != Stage.LOADING) return false
        if (!canShow) { finish(); return false }
        stage = Stage.SHOWING
        return true
    }
}
