package com.galtedex.app

/**
 * A single shared instance, so every caller reuses one lambda.
 */
internal object ItemsDefaultKeyLambda {

    // Default per-item value for items(): always null.
    val value: (Any?) -> Any? = { _: Any? -> null }
}
