/*
 * Holds a cached image together with the Long marking its next check.
 */
package com.galtedex.app

internal data class CachedPoster<T : Any>(
    val image: T,
    val nextCheck: Long
)
