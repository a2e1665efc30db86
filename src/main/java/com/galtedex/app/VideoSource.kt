/*
 * Holds one video source of a series, with preferred defaulting to false.
 */
package com.galtedex.app

data class VideoSource(
    val seriesId: String,
    val name: String,
    val title: String,
    val coverUrl: String,
    val episodeCount: Int,
    val preferred: Boolean = false
)
