/*
 * Holds one offline video's metadata with its download state and progress; id comes from the
 * metadata, and the video counts as complete only in Media3's completed state.
 */
package com.galtedex.app

import androidx.media3.common.C
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadRequest

data class OfflineVideo(
    val metadata: OfflineMetadata,
    val state: Int,
    val request: DownloadRequest? = null,
    val bytes: Long = 0,
    val percent: Float = C.PERCENTAGE_UNSET.toFloat(),
    val stopReason: Int = 0,
    val message: String? = null,
    val updatedAt: Long = System.currentTimeMillis(),
) {
    val id: String get() = metadata.id
    val complete: Boolean get() = state == Download.STATE_COMPLETED
}
