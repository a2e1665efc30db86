package com.galtedex.app

import androidx.compose.runtime.MutableState

// Marks the video as the one awaiting removal confirmation.
internal class RemoveVideoClick(private val video: LocalVideo, private val confirmRemove: MutableState<LocalVideo?>) : () -> Unit {
  override fun invoke() {
    // Only stores the video as pending; nothing is removed in this call.
    setConfirmRemove(confirmRemove, video)
  }
}
