/*
 * A content-type function that returns null for every item.
 */
package com.galtedex.app

object NoContentType : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
