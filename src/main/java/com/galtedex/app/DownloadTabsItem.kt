/*
 * Renders a horizontally scrollable row of four filter chips bound to the shared downloadTab
 * state. A chip shows as selected when the state equals its key and writes that key when tapped.
 */
package com.galtedex.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DownloadTabsItem(
    private val downloadTab: MutableState<String>
) {
@Composable
fun LazyItemScope.Item() {
    Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The keys must match those written by the summary row and tested by
                            // the empty panel; "local" can only be selected from this row.
                            listOf("all" to "全部", "complete" to "已下载", "active" to "下载中", "local" to "本地视频").forEach {
                                PrototypeChip(it.second, downloadTab.value == it.first) { downloadTab.value = it.first }
                            }
                        }
}
}
