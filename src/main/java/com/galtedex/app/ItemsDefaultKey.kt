package com.galtedex.app

// Default key selector for lazy items: no explicit key.
private object ItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no item gets a key of its own.
     */
    override fun invoke(item: Any?): Nothing? = null
}
