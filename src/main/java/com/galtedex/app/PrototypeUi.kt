/*
 * Sets up the app's Compose theme and a set of small shared widgets built on it. A fixed coral
 * accent and its gradient feed two Material colour schemes. QingmuTheme picks the light or dark
 * scheme, and the @Composable colour tokens read from whichever scheme is active, so they resolve
 * only inside that theme and follow dark mode. Plain vals such as SoftYellow and PosterScrim stay
 * the same in both modes. The widgets (switch, chip, filter row, tab bar, episode grid, hero
 * pager, library row) keep only local UI state such as expansion, page or pager position, and
 * report what the user picks through lambdas supplied by the caller.
 */
package com.galtedex.app

import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.compose.animation.core.Easing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The accent colour; the same in light and dark mode. Declared first, because the palettes below read it. */
val Coral: Color = Color(0xFFFF5D6C)
/**
 * On the JVM both Coral and coral would compile to a getter named getCoral, so the lower-case
 * alias gets its own getter name to avoid the clash; the other aliases below use the same pattern.
 */
@get:JvmName("coralAlias")
val coral: Color get() = Coral
val AccentEnd: Color = Color(0xFFFF9A5A)
/**
 * With no start or end offsets given, linearGradient runs from the top-left to the bottom-right of
 * whatever it fills, passing through a middle stop between coral and AccentEnd.
 */
val AccentGradient = Brush.linearGradient(listOf(coral, Color(0xFFFF7E63), AccentEnd))

/**
 * Any scheme role not set here falls back to the lightColorScheme defaults, and the same holds for
 * DarkPalette with darkColorScheme.
 */
private val LightPalette = lightColorScheme(
    primary = Color(0xFFBB304F),
    onPrimary = Color.White,
    secondary = Color(0xFF995020),
    background = Color.White,
    onBackground = Color(0xFF181A20),
    surface = Color(0xFFF6F6F8),
    onSurface = Color(0xFF181A20),
    surfaceVariant = Color(0xFFEBEDF2),
    onSurfaceVariant = Color(0xFF464C59),
    outline = Color(0xFF626876),
    outlineVariant = Color(0xFFDFE1E6),
    surfaceContainer = Color(0xFFF6F6F8),
    surfaceContainerHigh = Color(0xFFF0F1F4),
    surfaceContainerHighest = Color(0xFFEBEDF2),
    surfaceContainerLow = Color(0xFFFAFAFB),
    surfaceContainerLowest = Color.White,
)

/**
 * In dark mode primary and secondary reuse the accent colours. outlineVariant is white at alpha
 * 0x28 (about 16%), so dividers stay faint over any of the dark surfaces.
 */
private val DarkPalette = darkColorScheme(
    primary = coral,
    onPrimary = Color.White,
    secondary = AccentEnd,
    background = Color(0xFF08090C),
    onBackground = Color(0xFFF3F4F7),
    surface = Color(0xFF12141B),
    onSurface = Color(0xFFF3F4F7),
    surfaceVariant = Color(0xFF181B24),
    onSurfaceVariant = Color(0xFFA6ACBC),
    error = Color(0xFFFF8093),
    outline = Color(0xFF959CAD),
    outlineVariant = Color(0x28FFFFFF),
    surfaceContainer = Color(0xFF12141B),
    surfaceContainerHigh = Color(0xFF181B24),
    surfaceContainerHighest = Color(0xFF20242D),
    surfaceContainerLow = Color(0xFF101218),
    surfaceContainerLowest = Color(0xFF08090C),
)

/**
 * Each of these getters reads the scheme at composition time, so callers get the light or dark
 * value chosen by QingmuTheme; they can only be read from composable code.
 */
val SurfaceRaised: Color @Composable get() = MaterialTheme.colorScheme.surfaceVariant
val TextSecondary: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
val DarkText: Color @Composable get() = MaterialTheme.colorScheme.onBackground
val MutedText: Color @Composable get() = MaterialTheme.colorScheme.outline
val SoftLine: Color @Composable get() = MaterialTheme.colorScheme.outlineVariant
val PageGray: Color @Composable get() = MaterialTheme.colorScheme.surface
val WarmBase: Color @Composable get() = MaterialTheme.colorScheme.background
val CardWhite: Color @Composable get() = MaterialTheme.colorScheme.surfaceContainerLowest
/**
 * Unlike the tokens above, this colour is fixed and does not change with dark mode.
 */
val SoftYellow: Color = Color(0xFFFFF6DC)
/** Darkens the lower part of a poster so white text on it stays readable. */
val PosterScrim: Brush = Brush.verticalGradient(0.45f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.72f))
/**
 * This is translucent black, so poster labels stay readable over both light and dark artwork.
 */
val PosterLabelBackground: Color = Color.Black.copy(alpha = 0.55f)

// The code reads the same tokens under lower-case names too; these point at the definitions above.
@get:JvmName("surfaceRaisedAlias")
val surfaceRaised: Color @Composable get() = SurfaceRaised
@get:JvmName("textSecondaryAlias")
val textSecondary: Color @Composable get() = TextSecondary
@get:JvmName("darkTextAlias")
val darkText: Color @Composable get() = DarkText
@get:JvmName("mutedTextAlias")
val mutedText: Color @Composable get() = MutedText
@get:JvmName("softLineAlias")
val softLine: Color @Composable get() = SoftLine
@get:JvmName("pageGrayAlias")
val pageGray: Color @Composable get() = PageGray
@get:JvmName("warmBaseAlias")
val warmBase: Color @Composable get() = WarmBase
@get:JvmName("cardWhiteAlias")
val cardWhite: Color @Composable get() = CardWhite
@get:JvmName("softYellowAlias")
val softYellow: Color get() = SoftYellow
@get:JvmName("posterScrimAlias")
val posterScrim: Brush get() = PosterScrim
@get:JvmName("accentGradientAlias")
val accentGradient: Brush get() = AccentGradient
// The player accent is coral too (PlayerAccent in DanmakuUi.kt).
val playerAccent: Color get() = Coral
val cardCurve: Easing get() = CardCurve
/**
 * This is the width to height ratio of a portrait poster, 2 : 3 ≈ 0.667.
 */
const val PortraitPosterRatio = 2f / 3f

@Composable
fun QingmuTheme(dark: Boolean = false, content: @Composable () -> Unit) {
    // The default is false, so callers that pass nothing get the light palette.
    MaterialTheme(colorScheme = if (dark) DarkPalette else LightPalette, content = content)
}

@Composable
fun PrototypeIcon(name: String, label: String, onClick: () -> Unit) {
    // The 48dp button gives a full touch target around a 32dp visual tile, and label becomes the
    // button's spoken description.
    IconButton(onClick = onClick, modifier = Modifier.size(48.dp).semantics { contentDescription = label }) {
        Box(Modifier.size(32.dp).clip(RoundedCornerShape(10.dp)).background(SurfaceRaised).border(1.dp, SoftLine, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
            AppIcon(name, Modifier.size(16.dp), TextSecondary)
        }
    }
}

@Composable
fun PrototypeSwitch(checked: Boolean, change: (Boolean) -> Unit) {
    // The outer 48dp box carries the toggle, so the whole area reacts to a tap, and change
    // receives the new value, the opposite of checked.
    Box(
        Modifier
            .size(48.dp)
            .toggleable(checked, role = Role.Switch, onValueChange = change),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .size(width = 38.dp, height = 22.dp)
                .background(if (checked) AccentGradient else Brush.linearGradient(listOf(SurfaceRaised, SurfaceRaised)), RoundedCornerShape(99.dp)),
        ) {
            Box(
                Modifier
                    .padding(start = if (checked) 18.dp else 2.dp, top = 2.dp)
                    .size(18.dp)
                    .background(Color.White, RoundedCornerShape(99.dp)),
            )
        }
    }
}

@Composable
fun PrototypeChip(label: String, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    // The modifier order matters here. clip comes before background so the fill follows the
    // rounded shape, and selectable comes before padding so the touch area and ripple cover the
    // padded chip.
    Box(
        Modifier
            .clip(shape)
            .background(if (selected) coral.copy(alpha = 0.15f) else PageGray)
            .border(1.dp, if (selected) coral.copy(alpha = 0.5f) else Color.Transparent, shape)
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Text(
            text = label,
            color = when {
                // Colour priority is selected, then enabled, then disabled, so a chip that is both
                // selected and disabled still shows DarkText.
                selected -> DarkText
                enabled -> TextSecondary
                else -> MutedText.copy(alpha = 0.5f)
            },
            fontSize = 12.sp,
            lineHeight = 16.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * Both saved states are keyed on the first episode's id, so they survive configuration changes but
 * reset when a different episode list arrives. The starting page is the one episodePage gives for
 * selectedId.
 */
@Composable
fun EpisodePicker(episodes: List<Episode>, selectedId: String, choose: (Episode) -> Unit) {
    var expanded by rememberSaveable(episodes.firstOrNull()?.id) { mutableStateOf(false) }
    var page by rememberSaveable(episodes.firstOrNull()?.id) { mutableIntStateOf(episodePage(episodes, selectedId)) }
    // Adding 29 rounds up to a whole page when EPISODES_PER_PAGE is 30: 61 episodes give 90 / 30 =
    // 3 pages.
    val pageCount = (episodes.size + 29) / EPISODES_PER_PAGE
    // With no episodes pageCount is 0. The coerceAtLeast(0) keeps the range at 0..0 instead of an
    // inverted range, which coerceIn would reject.
    val safePage = page.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
    val pageTabs = rememberLazyListState()
    // The effect runs again whenever the picker opens or the page changes, scrolling the tab row
    // so the current page's tab is in view.
    LaunchedEffect(expanded, safePage) {
        if (expanded && pageCount > 1) pageTabs.scrollToItem(safePage)
    }
    Column {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 9.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("选集", color = DarkText, fontSize = 12.5.sp, fontWeight = FontWeight.ExtraBold)
            episodes.firstOrNull { it.id == selectedId }?.let {
                Text("  第 ${it.number} 集", color = coral, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.weight(1f))
            // The collapsed view already shows the first six episodes, so the toggle is only
            // offered when there are more than that.
            if (episodes.size > 6) {
                val action = if (expanded) "收起 ‹" else "展开全部 ${episodes.size} 集 ›"
                Text(
                    action,
                    color = TextSecondary,
                    fontSize = 11.sp,
                    modifier = Modifier.clickable {
                        // Each time the picker opens, it jumps back to the page that holds the
                        // selected episode instead of keeping the page last browsed.
                        if (!expanded) page = episodePage(episodes, selectedId)
                        expanded = !expanded
                    }.padding(horizontal = 7.dp, vertical = 12.dp),
                )
            }
        }
        // Page tabs appear only when there is more than one page to switch between.
        if (expanded && pageCount > 1) {
            LazyRow(
                state = pageTabs,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.padding(bottom = 8.dp),
            ) {
                items(pageCount) { index ->
                    EpisodePickerPage(
                        episodes = episodes,
                        selectedPage = safePage,
                        index = index,
                        onSelect = { page = index },
                    )
                }
            }
        }
        // Expanded, this shows the current page's slice; for example safePage 2 with 30 per page
        // drops 60 and takes 30. Collapsed, it shows the first six whatever is selected.
        val visible = if (expanded) episodes.drop(safePage * EPISODES_PER_PAGE).take(EPISODES_PER_PAGE) else episodes.take(6)
        // Each grid row holds six cells.
        visible.chunked(6).forEach { row ->
            Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                row.forEach { episode ->
                    val selected = episode.id == selectedId
                    Box(
                        Modifier
                            .weight(1f)
                            .height(48.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (selected) AccentGradient else Brush.linearGradient(listOf(PageGray, PageGray)))
                            .border(1.dp, if (selected) Color.Transparent else SoftLine, RoundedCornerShape(16.dp))
                            .selectable(selected = selected, enabled = episode.playable, role = Role.RadioButton) { choose(episode) }
                            .semantics { contentDescription = "第 ${episode.number} 集" },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The label is 正片 when the title says so or the number is 0; otherwise it
                        // is the episode number.
                        val label = if (episode.title == "正片" || episode.number == 0) "正片" else episode.number.toString()
                        Text(
                            label,
                            color = when {
                                selected -> Color.White
                                episode.playable -> TextSecondary
                                else -> MutedText
                            },
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                // Weighted spacers fill out a short last row so its cells keep the same width as
                // full rows; a row of four gets two spacers.
                repeat(6 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
fun HomeHeroCarousel(shows: List<Series>, store: LocalStore? = null, open: (String) -> Unit) {
    // Returning early on an empty list keeps the pager from having zero pages and keeps
    // shows.lastIndex valid below.
    if (shows.isEmpty()) return
    val state = rememberPagerState(pageCount = { shows.size })
    val current = state.currentPage
    // If the list shrinks before the pager catches up, currentPage can point past the end.
    // Clamping keeps the indicator and counter in range.
    val selected = current.coerceIn(shows.indices)
    // When the number of shows changes, a pager left past the new end is moved back onto the last
    // show.
    LaunchedEffect(shows.size) {
        if (state.currentPage > shows.lastIndex) state.scrollToPage(shows.lastIndex)
    }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val isMediaForeground = LocalMediaForeground.current
    // The auto-advance loop restarts when the pager, the foreground flag or the list size changes.
    // It does nothing for a single show or while media is not in the foreground, and it is
    // cancelled when the carousel leaves composition.
    LaunchedEffect(state, isMediaForeground, shows.size) {
        if (!isMediaForeground || shows.size <= 1) return@LaunchedEffect
        while (true) {
            // Each tick waits 4.2 seconds. A tick that is not safe is simply skipped, and the wait
            // starts again.
            delay(4200L)
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
            // Advance only while resumed, idle and when motion is allowed
            val safeToRotate = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                !state.isScrollInProgress &&
                !powerManager.isPowerSaveMode &&
                !accessibilityManager.isTouchExplorationEnabled &&
                Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
            // The modulo wraps from the last show back to the first: with 5 shows, page 4 goes to
            // (4 + 1) % 5 = 0.
            if (safeToRotate) state.animateScrollToPage((state.currentPage + 1) % shows.size)
        }
    }
    Box(contentAlignment = Alignment.TopStart) {
        // Keying pages by show id keeps each page tied to its show when the list is reordered.
        HorizontalPager(
            state = state,
            key = { shows[it].id },
            modifier = Modifier,
        ) { page ->
            val show = shows[page]
            // Pages other than the settled one pass null, so only the page the pager has come to
            // rest on receives the placement name.
            Box(Modifier.opsExposure("home_banner".takeIf { page == state.settledPage }, show), contentAlignment = Alignment.TopStart) {
                FeaturedCard(show, store) {
                    // The click is recorded before the show is opened.
                    OpsPlacement.click("home_banner", show)
                    open(show.id)
                }
            }
        }
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 18.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each dot is 5dp wide, and the active one stretches to 16dp. A tap scrolls through
            // the remembered scope, because scrolling suspends and a click handler cannot.
            shows.indices.forEach { index ->
                val active = index == selected
                Box(
                    Modifier
                        .size(width = if (active) 16.dp else 5.dp, height = 5.dp)
                        .background(if (active) Color.White else Color.White.copy(alpha = 0.45f), RoundedCornerShape(9.dp))
                        .clickable { scope.launch { state.scrollHeroPage(index) } }
                        .semantics { contentDescription = "推荐 ${index + 1}" },
                )
            }
            Spacer(Modifier.weight(1f))
            // The counter is 1-based, for example "2 / 5" on the second page.
            Text("${selected + 1} / ${shows.size}", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
fun PrototypeBottomBar(current: String, select: (String) -> Unit) {
    val primary = MaterialTheme.colorScheme.primary
    // The bar background is the base colour at 80% opacity.
    Column(Modifier.background(WarmBase.copy(alpha = 0.8f))) {
        HorizontalDivider(color = DarkText.copy(alpha = 0.14f))
        Row(Modifier.fillMaxWidth().selectableGroup(), verticalAlignment = Alignment.CenterVertically) {
            // Each triple holds the key that is compared with current and passed to select, the
            // visible label, and the icon name.
            listOf(Triple("home", "首页", "home"), Triple("theater", "剧场", "theater"), Triple("follow", "追剧", "heart"), Triple("mine", "我的", "user")).forEach { (key, label, icon) ->
                val selected = current == key
                Column(
                    Modifier
                        .weight(1f)
                        .selectable(selected = selected, role = Role.Tab) { select(key) }
                        .heightIn(min = 66.dp)
                        .padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Box(
                        Modifier
                            .size(width = 44.dp, height = 25.dp)
                            .background(if (selected) SurfaceRaised else Color.Transparent, RoundedCornerShape(50)),
                        contentAlignment = Alignment.Center,
                    ) {
                        AppIcon(icon, Modifier.size(19.dp), if (selected) primary else TextSecondary)
                    }
                    Spacer(Modifier.height(3.dp))
                    Text(
                        label,
                        color = if (selected) DarkText else TextSecondary,
                        fontSize = 11.sp,
                        lineHeight = 14.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

@Composable
fun PrototypeFilter(label: String, values: List<String>, selected: String, select: (String) -> Unit, isEnabled: (String) -> Boolean = { true }) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // A fixed 38dp label column lines up the chip rows of stacked filters.
        Text(label, modifier = Modifier.width(38.dp), color = MutedText, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Selection is matched by string equality. Values that fail isEnabled are still drawn,
            // but they are greyed out and cannot be tapped.
            values.forEach { value ->
                PrototypeChip(value, value == selected, enabled = isEnabled(value)) { select(value) }
            }
        }
    }
}

@Composable
fun LibraryRow(cover: String, title: String, subtitle: String, progress: Float?, action: String, open: () -> Unit, modifier: Modifier = Modifier) {
    // MediaCard gives this content lambda a click callback, which the row uses as its own click
    // handler.
    MediaCard(title, cover, open, modifier.fillMaxWidth()) { click ->
        Row(Modifier.fillMaxWidth().clickable(onClick = click).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(11.dp)) {
            PosterImage(cover, Modifier.width(58.dp), title, 0.74358976f)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(title, modifier = Modifier.mediaElement("title"), color = DarkText, fontSize = 13.5.sp, lineHeight = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(subtitle, color = TextSecondary, fontSize = 11.sp, lineHeight = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The progress bar is drawn only when progress is not null. The value is clamped,
                // so 1.4 fills the bar and a negative value leaves it empty.
                progress?.let {
                    Box(Modifier.fillMaxWidth().height(3.dp).background(SoftLine, RoundedCornerShape(99.dp))) {
                        Box(
                            Modifier
                                .fillMaxWidth(it.coerceIn(0f, 1f))
                                .fillMaxHeight()
                                .background(AccentGradient, RoundedCornerShape(99.dp)),
                        )
                    }
                }
            }
            // The action pill has no handler of its own, so a tap on it reaches the row's click.
            Text(
                action,
                color = coral,
                fontSize = 11.sp,
                lineHeight = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(99.dp))
                    .background(coral.copy(alpha = 0.09f))
                    .border(1.dp, coral.copy(alpha = 0.45f), RoundedCornerShape(99.dp))
                    .padding(horizontal = 10.dp, vertical = 7.dp),
            )
        }
    }
    // The divider sits outside the card, so the caller's modifier does not apply to it, and it
    // follows every row.
    HorizontalDivider(color = SoftLine)
}
