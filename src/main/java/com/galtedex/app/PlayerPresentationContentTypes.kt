/*
 * Maps a row index to its content type by applying contentType to that row.
 */
package com.galtedex.app

class PlayerPresentationContentTypes(
    private val contentType: (List<VideoSource>) -> Any?,
    private val items: List<List<VideoSource>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
