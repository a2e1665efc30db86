package com.galtedex.app

/** Remembers the slot of the last placement click until the clicked series is opened. */
object OpsPlacement {
    var pending: Pair<String, String>? = null

    fun click(slot: String, show: Series) {
        pending = show.id to slot
        Ops.emit(
            "placement_click",
            series = show.id,
            category = show.categoryId,
            slot = slot,
            label = show.title,
        )
    }

    /**
     * Returns the slot only when the opened series matches the click. Every call clears the
     * pending click, even on a mismatch.
     */
    fun consume(series: String?): String? {
        val value = pending?.takeIf { it.first == series }?.second
        pending = null
        return value
    }
}
