/*
 * Immutable value: an optional image of covariant type T, plus failed and preview flags that
 * default to false.
 */
package com.galtedex.app

data class PosterFrame<out T>(
    val image: T? = null,
    val failed: Boolean = false,
    val preview: Boolean = false,
)
