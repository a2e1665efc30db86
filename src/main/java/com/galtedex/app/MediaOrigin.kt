/*
 * Immutable record of a media item's key, title, cover and on-screen bounds, used as a MediaPage
 * origin.
 */
package com.galtedex.app

import androidx.compose.ui.geometry.Rect

data class MediaOrigin(
    val key: String,
    val title: String,
    val cover: String,
    val bounds: Rect,
)
