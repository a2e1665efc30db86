/*
 * Turns a per-row key function into the index-based lambda a lazy list takes.
 */
package com.galtedex.app

private class ItemKey(
    private val key: (List<Episode>) -> Any,
    private val items: List<List<Episode>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
