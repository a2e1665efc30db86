package com.galtedex.app

/**
 * Pairs a key with a visibility flag; visible only in this file.
 */
private data class MediaElements(val key: String, val visible: Boolean)
