/*
 * Draws the heading of the cloud watch-history section, with a refresh action and a note.
 * Refreshing clears the shared error and bumps a reload counter.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class CloudRecordsItem(private val error: MutableState<String?>, private val reload: MutableIntState,) {

@Composable
operator fun LazyItemScope.invoke() {
  SectionHeading("云端观看记录", "刷新") {
      error.value = null
      // Each press gives the counter a new value, so readers of reload see a change even on
      // repeated presses, such as 0 to 1 to 2.
      reload.intValue += 1
  }
  Text("仅展示此账号观看的在线视频，本地文件不会上传。", color = mutedText, fontSize = 12.sp)
}
}
