package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Home, browse and theater. Home (browse false) shows the hero carousel, continue watching and the
 * home sections from "home-v2"; browse (no category) pages the library by genre ("category:<id>");
 * theater (a category) pages "theater:<query>" with the category's filters and a sort.
 */
@Composable
fun CatalogScreen(
    api: YueApi,
    openSeries: (String) -> Unit,
    onSearch: () -> Unit,
    onLocal: () -> Unit,
    onHistory: () -> Unit,
    onBrowse: () -> Unit,
    category: String?,
    browse: Boolean,
    onBack: (() -> Unit)?,
    store: LocalStore?,
    openHistory: ((History) -> Unit)?,
    onRank: (() -> Unit)?,
    onTheaterCategory: ((String) -> Unit)?,
) {
    val context = LocalContext.current
    val localStore = store ?: remember(context) { LocalStore(context.applicationContext) }
    val isHome = !browse
    val theater = browse && category != null
    val selected = remember { mutableStateOf(category ?: "all") }
    val genre = remember { mutableStateOf("全部") }
    val region = remember { mutableStateOf("全部") }
    val year = remember { mutableStateOf("全部") }
    val sort = remember { mutableStateOf("最热") }
    val query = if (theater && selected.value != "all") theaterQuery(selected.value, genre.value, region.value, year.value, sort.value) else ""
    val cacheKey = when {
        isHome -> "home-v2"
        query.isNotEmpty() -> "theater:$query"
        else -> "category:${selected.value}"
    }
    // Each key keeps its own list state; a page restored from the cache shows at once.
    val cached = remember(cacheKey) { api.catalog.peek(cacheKey) }
    val listState = remember(cacheKey) { androidx.compose.foundation.lazy.LazyListState() }
    val cursorTrail = remember(cacheKey) { PageCursorTrail() }
    val loading = remember(cacheKey) { mutableStateOf(cached == null) }
    val rows = remember(cacheKey) { mutableStateOf(cached?.items.orEmpty()) }
    val heroes = remember(cacheKey) { mutableStateOf(if (isHome) cached?.carousel().orEmpty() else emptyList()) }
    val error = remember(cacheKey) { mutableStateOf<Throwable?>(null) }
    val generation = remember(cacheKey) { mutableIntStateOf(0) }
    val moreError = remember(cacheKey) { mutableStateOf<Throwable?>(null) }
    val cursor = remember(cacheKey) { mutableStateOf(cached?.nextCursor) }
    val loadingMore = remember(cacheKey) { mutableStateOf(false) }
    val recent = remember { mutableStateOf<List<History>>(emptyList()) }
    val filters = remember { mutableStateOf(api.filterCache) }
    val filterError = remember { mutableStateOf<Throwable?>(null) }
    val genres = remember { mutableStateOf<List<Genre>>(emptyList()) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(cacheKey) {
        if (cached == null) api.catalog.restore(cacheKey)?.let { page ->
            rows.value = page.items
            if (isHome) heroes.value = page.carousel()
            cursor.value = page.nextCursor
        }
        catalogBodyRefresh(cursorTrail, api, cacheKey, generation, loading, error, moreError, isHome, heroes, rows, cursor)
    }
    LaunchedEffect(isHome) {
        when {
            isHome -> recent.value = localStore.histories().filterNot { it.completed }.take(10)
            theater -> launch(block = CatalogFiltersLoader(api, filters, filterError))
            else -> genres.value = runCatching { api.genres() }.getOrDefault(emptyList())
        }
    }
    val filter = filters.value.firstOrNull { it.category == selected.value }
    val filtered = if (query.isEmpty()) rows.value else rows.value.filter { series ->
        (genre.value == "全部" || genre.value in series.genres.split(" · ")) &&
            (region.value == "全部" || series.region == region.value) &&
            (year.value == "全部" || series.year?.toString() == year.value)
    }
    val configuration = LocalConfiguration.current
    val columns = catalogColumns(configuration.screenWidthDp, configuration.fontScale)
    val selectCategory: (String) -> Unit = onTheaterCategory ?: { selected.value = it }
    Column(Modifier.fillMaxSize().background(WarmBase).statusBarsPadding()) {
        CatalogTopBar(
            when {
                isHome -> "首页"
                theater -> "剧场"
                else -> "片库"
            },
            onBack, onSearch, onHistory, onLocal,
        )
        if (isHome) {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PrototypeChip("片库", false, onClick = onBrowse)
                onRank?.let { PrototypeChip("排行榜", false, onClick = it) }
            }
        } else {
            val tabs = listOf("all" to "全部") + if (theater) homeCategories else genres.value.map { it.id to it.name }
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                tabs.forEach { (id, name) ->
                    PrototypeChip(name, selected.value == id) {
                        selected.value = id
                        genre.value = "全部"
                        region.value = "全部"
                        year.value = "全部"
                    }
                }
            }
            if (query.isNotEmpty()) Column(Modifier.padding(horizontal = 16.dp)) {
                filter?.let {
                    PrototypeFilter("类型", it.genres, genre.value, { value -> genre.value = value })
                    PrototypeFilter("地区", it.regions, region.value, { value -> region.value = value })
                    PrototypeFilter("年份", it.years, year.value, { value -> year.value = value })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { PrototypeFilter("排序", listOf("最热", "好评", "最新"), sort.value, { value -> sort.value = value }) }
                    Text(
                        "重置",
                        fontSize = 11.sp,
                        color = TextSecondary,
                        modifier = Modifier.clickable(role = Role.Button) {
                            genre.value = "全部"
                            region.value = "全部"
                            year.value = "全部"
                            sort.value = "最热"
                        }.padding(8.dp),
                    )
                }
            }
        }
        MotionRefresh(
            onRefresh = { catalogBodyRefresh(cursorTrail, api, cacheKey, generation, loading, error, moreError, isHome, heroes, rows, cursor) },
            modifier = Modifier.weight(1f),
        ) {
            CatalogBodyContent(
                listState, scope, cursorTrail, api, cacheKey, isHome, openSeries, columns, localStore, onHistory,
                openHistory ?: {}, selectCategory, filtered, query, loading, rows, heroes, error, generation, moreError,
                cursor, recent, loadingMore,
            )()
        }
    }
    AutoLoadNextPage(
        listState,
        cursor.value,
        !loading.value && !loadingMore.value && error.value == null && moreError.value == null,
        remember(cacheKey) {
            loadMoreAction(scope, cursor, loadingMore, loading, generation, moreError, isHome, api, query, cursorTrail, cacheKey, rows, error, heroes)
        },
    )
}

@Composable
private fun CatalogTopBar(title: String, onBack: (() -> Unit)?, onSearch: () -> Unit, onHistory: () -> Unit, onLocal: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) PrototypeIcon("back", "返回", onBack) else Spacer(Modifier.padding(start = 8.dp))
        Text(title, Modifier.weight(1f), color = DarkText, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        PrototypeIcon("search", "搜索", onSearch)
        PrototypeIcon("history", "观看历史", onHistory)
        PrototypeIcon("download", "本地与缓存", onLocal)
    }
}

/**
 * Loads the first page of cacheKey through the page cache (a page under a minute old is reused).
 * A newer generation (another refresh) wins over this one.
 */
internal suspend fun catalogBodyRefresh(
    cursorTrail: PageCursorTrail,
    api: YueApi,
    cacheKey: String,
    generation: MutableIntState,
    loading: MutableState<Boolean>,
    error: MutableState<Throwable?>,
    moreError: MutableState<Throwable?>,
    isHome: Boolean,
    heroes: MutableState<List<Series>>,
    rows: MutableState<List<Series>>,
    cursor: MutableState<String?>,
) {
    val current = generation.intValue + 1
    generation.intValue = current
    loading.value = true
    error.value = null
    moreError.value = null
    try {
        val page = api.catalog.refresh(cacheKey)
        if (generation.intValue != current) return
        cursorTrail.reset()
        heroes.value = if (isHome) page.carousel() else emptyList()
        rows.value = page.items
        cursor.value = page.nextCursor
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        if (generation.intValue == current) error.value = cause
    } finally {
        if (generation.intValue == current) loading.value = false
    }
}

/** Loads the theater filter lists; a failure keeps the lists shown before. */
internal suspend fun catalogBodyRefreshFilters(
    api: YueApi,
    filters: MutableState<List<CatalogFilters>>,
    filterError: MutableState<Throwable?>,
) {
    filterError.value = null
    try {
        filters.value = api.catalogFilters()
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        filterError.value = cause
    }
}

/**
 * Appends the page after cursor to rows (and to the cached page), unless a refresh started since.
 * Home has no further pages.
 */
internal fun CoroutineScope.loadMore(
    cursorTrail: PageCursorTrail,
    api: YueApi,
    cacheKey: String,
    isHome: Boolean,
    query: String,
    error: MutableState<Throwable?>,
    generation: MutableIntState,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    cursor: MutableState<String?>,
    rows: MutableState<List<Series>>,
    heroes: MutableState<List<Series>>,
    moreError: MutableState<Throwable?>,
) {
    val requested = cursor.value ?: return
    if (isHome || loading.value || loadingMore.value || error.value != null) return
    val current = generation.intValue
    loadingMore.value = true
    moreError.value = null
    launch {
        try {
            val page = if (query.isNotEmpty()) api.theater(query, requested)
                else api.series(cacheKey.removePrefix("category:").takeUnless { it == "all" }, requested)
            if (generation.intValue != current) return@launch
            api.catalog.append(cacheKey, requested, page)
            rows.value = (rows.value + page.items).distinctBy { it.id }.filter { row -> heroes.value.none { it.id == row.id } }
            cursor.value = cursorTrail.advance(requested, page.nextCursor)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            if (generation.intValue == current) moreError.value = cause
        } finally {
            if (generation.intValue == current) loadingMore.value = false
        }
    }
}


/** Grey placeholder rows while the first page loads. */
@Composable
internal fun ReloadSkeleton() {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Box(Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(14.dp)).background(SurfaceRaised))
        repeat(2) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                repeat(3) { Box(Modifier.weight(1f).height(150.dp).clip(RoundedCornerShape(8.dp)).background(SurfaceRaised)) }
            }
        }
    }
}

@Composable
internal fun EmptyFiltersState() {
    StatePanel("没有符合条件的作品", "换个筛选条件试试。")
}

@Composable
internal fun EndOfListState() {
    Text("已经到底了", Modifier.fillMaxWidth().padding(12.dp), color = MutedText, fontSize = 12.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
}
