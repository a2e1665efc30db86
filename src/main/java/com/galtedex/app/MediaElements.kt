package com.galtedex.app

/**
 * Pairs a key with a visibility flag.
 */
internal data class MediaElements(val key: String, val visible: Boolean)
