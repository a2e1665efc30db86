package com.galtedex.app

/**
 * Supplies no key for any item, whatever the item is.
 */
private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
