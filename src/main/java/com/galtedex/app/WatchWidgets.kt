package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** One button of the detail actions row: an icon over its label; a disabled one is dimmed. */
@Composable
internal fun PlayerAction(icon: String, label: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Column(
        modifier
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .alpha(if (enabled) 1f else 0.4f)
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppIcon(icon, Modifier.size(24.dp))
        Text(label, color = TextSecondary, fontSize = 11.sp, maxLines = 1)
    }
}

/** The expand/collapse control under a clamped synopsis. */
@Composable
internal fun SynopsisToggle(expanded: Boolean, toggle: () -> Unit) {
    Text(
        if (expanded) "收起" else "展开",
        Modifier.clickable(role = Role.Button, onClick = toggle).padding(vertical = 6.dp),
        color = coral,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Makes its content open the poster at full size: the content gets the modifier that opens it, and
 * a tap on the full poster closes it again. Without a cover there is nothing to open.
 */
@Composable
internal fun OriginalPosterAction(url: String, title: String, content: @Composable (Modifier) -> Unit) {
    var showing by remember(url) { mutableStateOf(false) }
    content(Modifier.clickable(enabled = url.isNotBlank(), onClickLabel = "查看原图") { showing = true })
    if (showing) {
        Dialog(onDismissRequest = { showing = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Box(Modifier.fillMaxSize().background(Color.Black).clickable { showing = false }, contentAlignment = Alignment.Center) {
                PosterImage(url, Modifier.fillMaxWidth(), title)
            }
        }
    }
}

/** The series page's small poster, the part a tap opens at full size. */
@Composable
internal fun OriginalPosterContent(url: String, title: String, modifier: Modifier = Modifier) {
    WatchPosterContent(url, title)(modifier)
}

/** The series' facts, one labelled line each; facts the server left out are not shown. */
@Composable
internal fun FilmInformation(series: Series) {
    val facts = listOf(
        "导演" to series.directors,
        "主演" to series.actors,
        "类型" to series.genres,
        "地区" to series.region.orEmpty(),
        "语言" to series.language.orEmpty(),
        "年份" to series.year?.toString().orEmpty(),
        "上映" to series.releaseDate,
        "评分" to series.score?.let { String.format(java.util.Locale.US, "%.1f", it) }.orEmpty(),
        "状态" to series.remarks.ifBlank { series.status },
    ).filter { it.second.isNotBlank() }
    GlassPanel(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text("影片信息", color = DarkText, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        facts.forEach { (label, value) ->
            Row {
                Text(label, Modifier.width(44.dp), color = MutedText, fontSize = 12.sp)
                Text(value, Modifier.weight(1f), color = TextSecondary, fontSize = 12.sp)
            }
        }
    }
}
