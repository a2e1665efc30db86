package com.galtedex.app

/**
 * What CastController shows: a search in progress and its devices, the device being connected
 * (selectedName) or connected (device), and that device's own playback as last read from it.
 * mediaKey names the media the device plays; unreachable marks a session whose device stopped
 * answering.
 */
data class CastState(
    val scanning: Boolean = false,
    val busy: Boolean = false,
    val devices: List<DlnaDevice> = emptyList(),
    val error: String? = null,
    val selectedName: String? = null,
    val device: DlnaDevice? = null,
    val playing: Boolean = false,
    val position: Long = 0L,
    val duration: Long = 0L,
    val volume: Int? = null,
    val canSeek: Boolean = false,
    val positionKnown: Boolean = false,
    val notice: String? = null,
    val unreachable: Boolean = false,
    val mediaKey: String? = null,
)
