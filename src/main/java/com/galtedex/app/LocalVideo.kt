package com.galtedex.app

/** An imported local file with the progress saved under "local:" + uri (LocalStore.localVideos). */
data class LocalVideo(
    val uri: String,
    val name: String,
    val mime: String?,
    val positionMs: Long,
    val durationMs: Long,
)
