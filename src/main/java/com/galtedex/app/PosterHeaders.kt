/*
 * Immutable pair of optional etag and modified strings, both null by default.
 */
package com.galtedex.app

data class PosterHeaders(
    val etag: String? = null,
    val modified: String? = null,
)
