/*
 * Renders one row of four equally weighted actions for a series: favorite, sources, download and
 * share. The favorite toggle updates the screen first and saves afterwards. A shared revision
 * counter decides whether a failed save may undo the toggle. The sources and download actions only
 * set the sheet state. Share logs an event when accounts exist and then opens a chooser.
 */
package com.galtedex.app

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PlayerActionRow(
    private val favorite: MutableState<Boolean>,
    private val favoriteRevision: MutableIntState,
    private val store: LocalStore,
    private val series: Series,
    private val context: Context,
    private val target: PlayTarget,
    private val api: YueApi,
    private val sheet: MutableState<String?>,
) {
    @Composable
operator fun invoke(
    itemScope: LazyItemScope,
) {
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            BurstFavorite(
                favorited = favorite.value,
                label = "追剧",
                activeLabel = "已追",
                modifier = Modifier.weight(1f),
            ) {
                // The flip, the revision bump and the captured revision must happen in this order.
                // Each save then knows which toggle it belongs to.
                favorite.value = !favorite.value
                favoriteRevision.intValue += 1
                val revision = favoriteRevision.intValue
                store.persistFavorite(series.id, series.title, series.coverUrl, favorite.value, series.categoryId) { error ->
                    // Roll back only if no newer toggle happened since this save started.
                    if (error != null && revision == favoriteRevision.intValue) {
                        // Rolls back by asking the store rather than flipping again, so the flag
                        // matches what the store reports.
                        favorite.value = store.isFavorite(series.id)
                        Toast.makeText(context, "收藏保存失败，请重试", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            PlayerAction("source", "换源", Modifier.weight(1f)) { sheet.value = "sources" }
            // Download stays disabled until the play target has an episode.
            PlayerAction("download", "下载", Modifier.weight(1f), enabled = target.episode != null) { sheet.value = "download" }
            PlayerAction("share", "分享", Modifier.weight(1f)) {
                // With no accounts the event is skipped, but sharing still goes ahead.
                api.accounts?.event("share", seriesId = series.id)
                val intent = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "我正在小柿子看《${series.title}》\nhttps://downloads.example/download/app-latest.apk") }
                context.startActivity(Intent.createChooser(intent, "分享影视"))
            }
        }
}
}
