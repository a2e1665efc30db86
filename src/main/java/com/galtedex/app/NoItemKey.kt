/*
 * A key function that returns null for any item it receives.
 */
package com.galtedex.app

object NoItemKey : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
