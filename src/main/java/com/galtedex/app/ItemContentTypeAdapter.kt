package com.galtedex.app

// Maps a list index to the content type of the item at that index.
class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws when index is outside items; null content types pass through.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
