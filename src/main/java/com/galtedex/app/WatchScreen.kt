@file:OptIn(ExperimentalCoroutinesApi::class)

package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/** What a series page opens with: the series DetailLoader fetched, or why it could not. */
typealias MediaDetail = Result<Series>

/**
 * The series page. It shows the page's header while the series loads (or why it failed, with a
 * retry), then plays it in PlayerScreen, which shows its details, episodes, actions and related
 * series under the video. The page's own load (DetailLoader) is used first; a retry asks again.
 * Sources are the other providers of the same show: choosing one plays its episode of the same
 * number, and the page stays that of [seriesId].
 */
@Composable
fun WatchScreen(
    api: YueApi,
    store: LocalStore,
    seriesId: String,
    onBack: () -> Unit,
    onSeries: (String) -> Unit,
    onLocal: () -> Unit,
    initialDetailDeferred: Deferred<MediaDetail>?,
    source: String,
    clickedAtMs: Long,
    slot: String?,
) {
    val seed = LocalMediaSeed.current
    val scope = rememberCoroutineScope()
    // A load that already finished shows at once, without a loading frame.
    val ready = remember(seriesId) { initialDetailDeferred?.takeIf { it.isCompleted }?.getCompleted()?.getOrNull() }
    var information by remember(seriesId) { mutableStateOf(ready) }
    var target by remember(seriesId) { mutableStateOf(ready?.let { PlayTarget(series = it, episode = startEpisode(store, it, null)) }) }
    var error by remember(seriesId) { mutableStateOf<Throwable?>(null) }
    var attempt by remember(seriesId) { mutableIntStateOf(0) }
    var sources by remember(seriesId) { mutableStateOf(emptyList<VideoSource>()) }
    var sourcesError by remember(seriesId) { mutableStateOf<Throwable?>(null) }
    var sourcesAttempt by remember(seriesId) { mutableIntStateOf(0) }
    var selectedSource by remember(seriesId) { mutableStateOf<String?>(seriesId) }

    LaunchedEffect(seriesId, attempt) {
        if (information != null) return@LaunchedEffect
        error = null
        try {
            val series = initialDetailDeferred?.takeIf { attempt == 0 }?.await()?.getOrThrow() ?: api.detail(seriesId)
            information = series
            target = PlayTarget(series = series, episode = startEpisode(store, series, null))
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            error = failure
        }
    }
    LaunchedEffect(seriesId, sourcesAttempt) {
        sourcesError = null
        try {
            sources = api.sources(seriesId)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            sourcesError = failure
        }
    }

    val playing = target
    if (playing != null) {
        PlayerScreen(
            api, store, playing,
            back = onBack,
            reselect = onLocal,
            nextEpisode = { next -> target = next },
            selectSource = { id ->
                val current = target?.series
                if (current != null && id != current.id) {
                    selectedSource = id
                    scope.launch {
                        try {
                            val other = api.detail(id)
                            target = PlayTarget(series = other, episode = startEpisode(store, other, target?.episode?.number))
                        } catch (failure: CancellationException) {
                            throw failure
                        } catch (failure: Exception) {
                            // The switch failed: the playing source stays selected and the sheet
                            // shows the failure.
                            selectedSource = target?.series?.id
                            sourcesError = failure
                        }
                    }
                }
            },
            retrySources = { sourcesAttempt++ },
            list = sources,
            sourcesError = sourcesError,
            selectedSource = selectedSource,
            manageSources = onLocal,
            openSeries = onSeries,
            seriesId = seriesId,
            origin = source,
            clickAt = clickedAtMs,
            originDetail = slot,
        )
    } else {
        // The same header the loading card shows, so the page settles without a jump.
        Column(Modifier.fillMaxSize().background(warmBase)) {
            Box(Modifier.fillMaxWidth().statusBarsPadding().background(Color.Black)) {
                Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
                    ActionIcon("back", "返回", Color.White, onBack)
                }
            }
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                Column {
                    Text("详情", color = darkText, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                    Box(Modifier.padding(top = 6.dp).size(width = 30.dp, height = 3.dp).background(playerAccent, RoundedCornerShape(2.dp)))
                }
                MediaIdentity { WatchTitleRow(information, seed) }
                error?.let { StatePanel("详情加载失败", messageFor(it), "重试") { attempt++ } }
            }
        }
    }
    WatchDisposeResult(seriesId, information, source, slot.orEmpty())
}

/**
 * The episode a series page starts on: the given episode number (another source of the same show),
 * else the one last watched and not finished, else the first playable one.
 */
private fun startEpisode(store: LocalStore, series: Series, number: Int?): Episode? {
    number?.let { wanted -> series.episodes.firstOrNull { it.number == wanted && it.playable }?.let { return it } }
    val watched = store.histories().firstOrNull { it.seriesId == series.id && !it.completed }?.episodeId
    return series.episodes.firstOrNull { it.id == watched && it.playable }
        ?: series.episodes.firstOrNull { it.playable }
        ?: series.episodes.firstOrNull()
}
