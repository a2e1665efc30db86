/*
 * Shows one local video as a tappable media card whose panel holds the title, saved progress and
 * two actions. Tapping the card calls play with the video, and the remove button hands this video
 * and the shared confirm-remove state to setConfirmRemove.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun VideoCardContent(video: LocalVideo, play: (LocalVideo) -> kotlin.Unit, confirmRemoveDelegate: MutableState<LocalVideo?>) {
  MediaCard(title = video.name, cover = "", onClick = {
    play(video)
  }) { open ->
    GlassPanel(modifier = Modifier.fillMaxWidth()) {
      MediaTitle("", video.name)
      // Progress shows only when positionMs is positive, and the total is added only when
      // durationMs is also positive.
      Text(text = if (video.positionMs > 0L) "看到 ${formatTime(video.positionMs)}${if (video.durationMs > 0L) " / ${formatTime(video.durationMs)}" else ""}" else "尚未播放", color = mutedText, fontSize = 12.sp)
      Spacer(modifier = Modifier.height(10.dp))
      Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // This label uses the same positionMs test as the progress text, so the resume wording
        // appears exactly when progress is shown.
        PrimaryAction(if (video.positionMs > 0L) "继续播放" else "播放", open)
        // Nothing is removed here.
        TextButton(onClick = {
          setConfirmRemove(confirmRemoveDelegate, video)
        }, content = RemoveVideoLabel)
      }
    }
  }
}
