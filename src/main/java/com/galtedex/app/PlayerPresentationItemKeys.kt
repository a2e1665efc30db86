/*
 * Turns a per-row key function into a lookup by row index.
 */
package com.galtedex.app

class PlayerPresentationItemKeys(
    private val key: (List<VideoSource>) -> Any,
    private val items: List<List<VideoSource>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
