package com.galtedex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The poster of a saved series: its stored cover as a saved-poster URL; a blank one is looked up
 * once from the series details and written back to the store.
 */
@Composable
internal fun storedPoster(api: YueApi, store: LocalStore, seriesId: String, coverUrl: String): String {
    val poster = remember(seriesId, coverUrl) { mutableStateOf(savedPosterUrl(seriesId, coverUrl)) }
    LaunchedEffect(seriesId, coverUrl) {
        if (poster.value.isBlank()) {
            val cover = runCatching { api.poster(seriesId) }.getOrNull().orEmpty()
            if (cover.isNotBlank()) {
                withContext(Dispatchers.IO) { store.updatePoster(seriesId, cover) }
                poster.value = savedPosterUrl(seriesId, cover)
            }
        }
    }
    return poster.value
}
