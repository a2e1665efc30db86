/*
 * A key function that ignores its item and always returns null.
 */
package com.galtedex.app

private object ItemKeyNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
