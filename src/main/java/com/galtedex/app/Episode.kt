/*
 * Episode value type; durationMs defaults to 0 and unavailableReason to null when not given.
 */
package com.galtedex.app

data class Episode(
    val id: String,
    val number: Int,
    val title: String,
    val playable: Boolean,
    val durationMs: Long = 0L,
    val unavailableReason: String? = null,
)
