package com.galtedex.app

// Maps a list index to the key of the item at that index.
class ItemKeyAdapter(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws when index is outside items; the key is never null.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
