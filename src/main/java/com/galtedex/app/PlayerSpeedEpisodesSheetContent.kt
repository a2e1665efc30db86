/*
 * Draws the body of the player's bottom sheet, choosing its content by the string in sheet. The
 * value "speed" shows a speed picker, while "episodes" shows the series header, a sort toggle and
 * a list of episodes. Each branch reads the sheet again, so the batch action that sets it to
 * "download" swaps this content out on the next recomposition. Picking a speed updates the shared
 * speed state, the ExoPlayer and the stored "speed" preference together. Both the speed picker and
 * the episode rows call touch on controls and interaction.
 */
package com.galtedex.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerSpeedEpisodesSheetContent(
    private val series: Series?,
    private val descending: MutableState<Boolean>,
    private val target: PlayTarget,
    private val cast: CastState,
    private val selectEpisode: (Episode) -> Unit,
    private val sheet: MutableState<String?>,
    private val controls: MutableState<Boolean>,
    private val interaction: MutableIntState,
    private val api: YueApi,
    private val player: ExoPlayer,
    private val prefs: SharedPreferences,
    private val speed: MutableFloatState,
) {

    /**
     * Must run inside a composition. The columnScope argument is not read, and the items are
     * emitted in order: title, series header, sort toggle, then the list or the speed box, the
     * segment content and a closing spacer.
     */
    @Composable
    fun invoke(columnScope: ColumnScope) {
                    // Any sheet value other than "speed" gets the episode title.
                    Text(
                        if (currentSheet(sheet) == "speed") "播放倍速" else "选择剧集",
                        modifier = Modifier.padding(horizontal = 20.dp),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    if (currentSheet(sheet) == "episodes") {
                        // The header needs a series and shows its episode count; a 12-episode
                        // series ends with "共 12 集".
                        series?.let { MediaTitle(it.coverUrl, "${it.title} · 共 ${it.episodes.size} 集", Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) }
                    }
                    if (currentSheet(sheet) == "episodes" && series != null) {
                        // Flipping the descending state recomposes the list below in the opposite
                        // order, and the label reflects the new value.
                        TextButton(
                            onClick = { setDescending(descending, !isDescending(descending)) },
                        ) { Text(if (isDescending(descending)) "降序 ↓" else "升序 ↑") }
                    }
                    if (currentSheet(sheet) == "episodes" && series != null) {
                        LazyColumn(
                            Modifier.fillMaxWidth().heightIn(max = 350.dp),
                            contentPadding = PaddingValues(20.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The flag is read once so that the reversal and the chunking below
                            // agree. asReversed gives a reversed view of the episode list rather
                            // than a copy.
                            val descendingValue = isDescending(descending)
                            val items = if (descendingValue) series.episodes.asReversed() else series.episodes
                            // Episodes are laid out four per row
                            val episodeRows = items.chunked(4)
                            // With ten episodes in descending order, the rows hold the 10th to
                            // 7th, the 6th to 3rd and the 2nd to 1st, so the last row can be
                            // short. canFetch is true only when the cast state has a media key.
                            items(episodeRows) { row ->
                                EpisodeRow(
                                    episodes = row,
                                    currentId = target.episode?.id,
                                    currentEpisodeNumber = target.episode?.number,
                                    canFetch = cast.mediaKey != null,
                                    onSelect = selectEpisode,
                                    onOpenBatch = { sheet.value = "download" },
                                    onOpenControls = { touch(controls, interaction) },
                                )
                            }
                        }
                    } else {
                        // This branch also runs for "episodes" with no series, and then shows an
                        // empty padded box.
                        Box(Modifier.fillMaxWidth().padding(20.dp)) {
                            if (currentSheet(sheet) == "speed") {
                                // Options are keyed by Float.toString, so 1.25f becomes "1.25"
                                // with the label "1.25×". The selected key uses the same form so
                                // that the two match, and onSelect parses the key back with
                                // toFloat. The event is logged only when accounts is non-null.
                                // After that, the state, the player and the preference are
                                // updated, and the preference write is applied asynchronously.
                                MotionSegments(
                                    options = listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f).map { it.toString() to "$it×" },
                                    selected = currentSpeed(speed).toString(),
                                    onSelect = { value ->
                                        val selectedSpeed = value.toFloat()
                                        api.accounts?.event("play_speed", seriesId = series?.id, detail = value)
                                        setSpeed(speed, selectedSpeed)
                                        player.setPlaybackSpeed(selectedSpeed)
                                        prefs.edit().putFloat("speed", selectedSpeed).apply()
                                        touch(controls, interaction)
                                    },
                                )
                            }
                        }
                    }
                    // Below the box, the speed sheet also shows SegmentContent for the current
                    // speed, labelled with a × suffix.
                    if (currentSheet(sheet) == "speed") SegmentContent(currentSpeed(speed), modifier = Modifier.padding(horizontal = 20.dp)) { value -> Text("$value×") }
                    // This bottom spacing is added whatever the sheet value is.
                    Spacer(Modifier.height(16.dp))
    }
}
