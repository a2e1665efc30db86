package com.galtedex.app

/** A playback line or quality: its id is sent back as preferredQuality, its label is shown. */
data class Quality(val id: String, val label: String)
