/*
 * Looks up the item at the given index and returns the content type that the supplied function
 * computes for it.
 */
package com.galtedex.app

internal class PlayerPresentationItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
