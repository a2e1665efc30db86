/*
 * Holds a cached catalog page with its lookup key and save time.
 */
package com.galtedex.app

internal data class CatalogSnapshot(
    val key: String,
    val savedAt: Long,
    val page: CatalogPage,
)
