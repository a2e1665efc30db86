/*
 * Builds the local and cache page from three kinds of state: the shared offline library's download
 * flow, local videos read from the store, and holders that LocalScreenContent sets to ask for a
 * confirmation. LocalScreen owns the dialogs for those requests: removing one local video,
 * deleting a group of cached episodes, or clearing every download. Each dialog does its work on
 * confirm and then resets its holder, which hides it.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp

/**
 * The local and cache page ("local" route): downloads from the one OfflineLibrary, imported videos
 * reloaded whenever localVersion changes, and the confirm dialogs that act on what the list stages.
 */
@Composable
fun LocalScreen(
    api: YueApi,
    store: LocalStore,
    localVersion: Int,
    onImport: () -> Unit,
    playLocal: (LocalVideo) -> Unit,
    onLocalChanged: () -> Unit,
    onBack: () -> Unit,
    playOffline: (OfflineVideo) -> Unit,
) {
    val context = LocalContext.current
    // The library is fetched once per composition of this screen and kept across recompositions.
    val library = remember { OfflineLibrary.get(context) }
    val downloads = library.videos.collectAsState()
    // Read synchronously during composition, and read again only when store or localVersion
    // changes.
    val videos = remember(store, localVersion) { store.localVideos() }
    val downloadTab = rememberSaveable { mutableStateOf("all") }
    val editingDownloads = rememberSaveable { mutableStateOf(false) }
    val confirmRemove = remember { mutableStateOf<LocalVideo?>(null) }
    val confirmCacheRemove = remember { mutableStateOf<List<OfflineVideo>?>(null) }
    val clearDownloads = remember { mutableStateOf(false) }
    // LocalScreenContent gets the staging holders and builds content that is invoked right away;
    // it sets the holders, and the dialogs below act on them.
    LocalScreenContent(
        onBack, editingDownloads, downloads, downloadTab, library, playOffline, api, store, onImport, videos,
        playLocal, confirmCacheRemove, clearDownloads, confirmRemove,
    )()
    confirmRemove.value?.let { video ->
        ConfirmDialog("移出本地视频？", "只移出列表和观看记录，不删除手机里的文件。", "移出", { confirmRemove.value = null }) {
            store.removeLocal(video.uri)
            // videos reloads only when localVersion changes, so the caller is notified through
            // onLocalChanged.
            onLocalChanged()
        }
    }
    confirmCacheRemove.value?.let { group ->
        ConfirmDialog("删除缓存？", "将删除 ${group.size} 集的离线文件，删除后需重新下载。", "删除", { confirmCacheRemove.value = null }) {
            // The message shows group.size as the number of episodes whose files are deleted.
            group.forEach(library::remove)
        }
    }
    if (clearDownloads.value) {
        // Confirming removes whatever downloads.value holds at that moment, then leaves download
        // edit mode.
        ConfirmDialog("清空全部缓存？", "将删除全部 ${downloads.value.size} 个缓存和下载任务。", "清空", { clearDownloads.value = false }) {
            downloads.value.forEach(library::remove)
            editingDownloads.value = false
        }
    }
}

/** A confirm dialog: confirming runs [confirm], then closes like dismissing. */
@Composable
private fun ConfirmDialog(title: String, text: String, action: String, close: () -> Unit, confirm: () -> Unit) {
    // The confirm button runs confirm before close, so the action finishes before its holder is
    // reset.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton({ confirm(); close() }) { Text(action, color = coral) } },
        dismissButton = { TextButton(close) { Text("取消") } },
        title = { Text(title) },
        text = { Text(text) },
    )
}

/** Stages a local video for the remove confirmation (LocalScreen's dialog does the removing). */
internal fun setConfirmRemove(state: MutableState<LocalVideo?>, video: LocalVideo) {
    // Any non-null value makes LocalScreen show the remove dialog for that video.
    state.value = video
}

internal val RemoveVideoLabel: @Composable RowScope.() -> Unit = {
    Text("移出列表", color = mutedText, fontSize = 13.sp)
}
