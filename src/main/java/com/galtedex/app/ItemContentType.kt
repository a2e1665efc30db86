/*
 * Turns a per-row content-type function into the index-based lambda a lazy list takes.
 */
package com.galtedex.app

private class ItemContentType(
    private val contentType: (List<Episode>) -> Any?,
    private val items: List<List<Episode>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
