package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * The short label of a series: its remarks, else its episode count, else its category name, e.g.
 * "更新至 12 集", "24 集" or "电影".
 */
fun Series.seriesBadge(): String = when {
    remarks.isNotBlank() -> remarks
    episodeCount > 1 -> "$episodeCount 集"
    else -> homeCategories.firstOrNull { it.first == catalogCategory() }?.second.orEmpty()
}

@JvmName("seriesBadgeOf")
fun seriesBadge(series: Series): String = series.seriesBadge()

/** The score on a poster corner with one decimal, e.g. 8.0. */
@Composable
fun ScoreBadge(score: Double, modifier: Modifier = Modifier) {
    Text(
        String.format(Locale.US, "%.1f", score),
        modifier = modifier.background(PosterLabelBackground, RoundedCornerShape(5.dp)).padding(horizontal = 5.dp, vertical = 2.dp),
        color = Color(0xFFF2C879),
        fontSize = 10.sp,
        fontWeight = FontWeight.ExtraBold,
    )
}

/** The colour of a 1-based rank: the first three stand out. */
@Composable
fun rankColor(rank: Int): Color = when (rank) {
    1 -> Coral
    2 -> AccentEnd
    3 -> Color(0xFFF2C879)
    else -> MutedText
}

/** One ranking row: rank, poster, title, tags and score; the first three ranks are coloured. */
@Composable
fun RankedSeriesCard(series: Series, rank: Int, onSelect: () -> Unit) {
    MediaCard(series.title, series.coverUrl, onSelect, Modifier.fillMaxWidth()) { open ->
        Row(
            Modifier.fillMaxWidth().clickable(onClick = open).padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "$rank",
                modifier = Modifier.width(24.dp),
                color = rankColor(rank),
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            PosterImage(series.coverUrl, Modifier.width(64.dp), series.title) {
                series.score?.let { ScoreBadge(it, Modifier.align(Alignment.TopStart).padding(4.dp)) }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(series.title, modifier = Modifier.mediaElement("title"), color = DarkText, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    listOfNotNull(series.genres.takeIf(String::isNotBlank), series.year?.toString(), series.region).joinToString(" · "),
                    color = TextSecondary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(series.seriesBadge(), color = MutedText, fontSize = 11.sp, maxLines = 1)
            }
        }
    }
    HorizontalDivider(color = SoftLine)
}

/**
 * The wide card of the home carousel: poster, title and label; a heart in the corner shows whether
 * the series is followed, and follows changes made elsewhere.
 */
@Composable
fun FeaturedCard(show: Series, store: LocalStore?, onClick: () -> Unit) {
    val changes by LocalStore.favoriteChanges.collectAsState()
    val favorite = remember(store, show.id, changes) { store?.isFavorite(show.id) == true }
    MediaCard(show.title, show.coverUrl, onClick, Modifier.fillMaxWidth()) { open ->
        PosterImage(show.coverUrl, Modifier.fillMaxWidth().clickable(onClick = open), show.title, 16f / 9f, roundedCorner = true) {
            Box(Modifier.matchParentSize().background(PosterScrim))
            if (store != null) Box(Modifier.align(Alignment.TopEnd).padding(12.dp)) { FeaturedCardHeartIcon(favorite)() }
            Column(Modifier.align(Alignment.BottomStart).padding(start = 16.dp, end = 16.dp, bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(show.title, modifier = Modifier.mediaElement("title"), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    listOfNotNull(show.genres.takeIf(String::isNotBlank), show.seriesBadge().takeIf(String::isNotBlank)).joinToString(" · "),
                    color = Color.White.copy(alpha = 0.86f),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** The tab of one 30-episode page in the episode picker, e.g. "31–60". */
@Composable
fun EpisodePickerPage(episodes: List<Episode>, selectedPage: Int, index: Int, onSelect: () -> Unit) {
    val start = index * EPISODES_PER_PAGE
    val end = minOf(start + EPISODES_PER_PAGE, episodes.size)
    PrototypeChip("${start + 1}–$end", selectedPage == index, onClick = onSelect)
}
