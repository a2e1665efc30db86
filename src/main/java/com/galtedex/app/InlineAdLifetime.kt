/*
 * Tracks an inline ad slot's state so that at most one request starts, and only while attached and
 * before removal or disposal.
 */
package com.galtedex.app

class InlineAdLifetime {
    var attached = false
        private set
    var requested = false
        private set
    var removed = false
        private set
    var disposed = false
        private set

    fun attach() {
        // Once disposed, attach is ignored, so the slot can never be attached again.
        if (!disposed) attached = true
    }

    fun detach() {
        attached = false
    }

    fun beginRequest(): Boolean {
        if (!attached || requested || removed || disposed) return false
        requested = true
        return true
    }

    fun remove() {
        removed = true
    }

    fun dispose() {
        disposed = true
        attached = false
    }
}
