/*
 * Composes the catalog, search and rankings screens inside a plain ComponentActivity and reads
 * them through merged Compose semantics. It compares what they show with answers taken straight
 * from the server's catalog for the same query. nodes lays out the Compose root on every look.
 * eventually advances the main looper in 20 ms steps until a read succeeds, and shows and click
 * build on it. Some checks call the paging and refresh functions directly with their own
 * MutableState holders, to test cursor handling and failure reporting without the UI. opened
 * records the ids the screens ask to open.
 */
package com.galtedex.app

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.server.StubServer

/** Home, browse, theater, search and rankings, composed as YueAppContent calls them, against the stand-in server. */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
class CatalogScreensTest {
    // Port 443 may still be held by another run's server for a moment.
    private val server = (1..60).firstNotNullOfOrNull { runCatching { StubServer.start() }.getOrElse { Thread.sleep(2_000); null } }!!
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * A directory under the activity's cache dir is passed as YueApi's second argument.
     */
    private val api = YueApi("https://app.example", File(activity.cacheDir, "catalog-v1"))
    private val store = LocalStore(activity)
    private val opened = mutableListOf<String>()

    @Before fun uiDispatcherOnThisTestsChoreographer() = composeOnThisTest()

    /**
     * Every screen is composed inside QingmuTheme, replacing whatever content was set before.
     */
    private fun show(content: @Composable () -> Unit) = activity.setContent { QingmuTheme { content() } }

    /**
     * Depth-first search of the decor view for the first RootForTest. Passing true merges child
     * semantics into clickable parents, so a clickable node carries the texts shown inside it.
     */
    private fun nodes(): List<SemanticsNode> {
        fun find(v: View): RootForTest? = v as? RootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Robolectric runs no view traversal here by itself, so the lazy lists are laid out on each look.
        val root = find(activity.window.decorView)!!.also { it.measureAndLayoutForTest() }
        return root.semanticsOwner.getAllSemanticsNodes(true)
    }
    /**
     * Text is a list of AnnotatedStrings; it is empty when the node has none.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text)
    private fun texts() = nodes().flatMap { it.texts() }

    /** Runs the main looper (frames and delays) until the screen shows what is awaited. */
    private fun <T> eventually(what: String, read: () -> T?): T {
        // 600 rounds of 20 ms looper time plus a 30 ms sleep: 12 s of looper time before failing.
        // The failure lists every text on screen.
        repeat(600) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            read()?.let { return it }
            Thread.sleep(30)
        }
        fail("never shown: $what; on screen: ${texts()}")
        // fail always throws; this throw only gives the function its return type T.
        throw AssertionError()
    }
    /**
     * Returns the text as soon as any node shows it.
     */
    private fun shows(text: String) = eventually(text) { text.takeIf { it in texts() } }
    /** Clicks the node showing text (only text, when alone). */
    private fun click(text: String, alone: Boolean = false) = eventually("clickable $text") {
        // With alone, the node's texts must be exactly [text], so a node showing the text among
        // others is skipped. The node must also have a click action.
        nodes().firstOrNull { (if (alone) it.texts() == listOf(text) else text in it.texts()) && it.config.getOrNull(SemanticsActions.OnClick) != null }
    }.config[SemanticsActions.OnClick].action!!.invoke()

    /**
     * Items that wrap their series under "series", as rankings do, are unwrapped. Rows whose
     * categoryId is short_drama are dropped before the titles are compared.
     */
    private fun titles(data: JSONObject, key: String = "items") = data.getJSONArray(key).let { a ->
        (0 until a.length()).map { a.getJSONObject(it).optJSONObject("series") ?: a.getJSONObject(it) }
            .filter { it.getString("categoryId") != "short_drama" }.map { it.getString("title") }
    }

    @Test fun homeShowsHeroAndSectionsAndOpensSeries() {
        show {
            CatalogScreen(api, { opened += it }, {}, {}, {}, {}, "all", false, null, store, {}, {}, {})
        }
        // The first featured entry of the sections-v1 home is expected as the hero.
        val featured = server.catalog.home(mapOf("layout" to "sections-v1")).getJSONArray("featured").getJSONObject(0)
        shows(featured.getString("title"))
        shows("电影")
        click(featured.getString("title"))
        // Clicking the hero opens exactly its id and nothing else.
        assertEquals(listOf(featured.getString("id")), opened)
    }

    @Test fun theaterFiltersAndSortsOnTheServer() {
        show { CatalogScreen(api, { opened += it }, {}, {}, {}, {}, "tv", true, null, null, null, null, null) }
        // The server's popular-sorted tv list with 21 rows gives the first title expected before
        // any filter.
        val popular = titles(server.catalog.list(mapOf("genreId" to "tv", "sort" to "popular", "pageSize" to "21")))
        shows(popular.first())
        click("韩国")
        click("好评")
        // The server's answer for the same genre after the region and score filters are chosen.
        val filtered = titles(server.catalog.list(mapOf("genreId" to "tv", "sort" to "score", "region" to "韩国", "pageSize" to "21")))
        shows(filtered.first())
        // first throws if every popular title is also in the filtered list, so the test needs at
        // least one title that must disappear.
        val gone = popular.first { it !in filtered }
        eventually("$gone filtered out") { Unit.takeIf { gone !in texts() } }
    }

    @Test fun browsePagesThroughTheLibraryAndReportsAFailedPage() = runBlocking {
        show { CatalogScreen(api, { opened += it }, {}, {}, {}, {}, null, true, {}, null, null, null, null) }
        val first = titles(server.catalog.list(mapOf("pageSize" to "20")))
        // A single 40-row page is what the first two pages of 20 must add up to.
        val two = titles(server.catalog.list(mapOf("pageSize" to "40")))
        shows(first.first())
        shows("电视剧") // genre tabs from the server
        // The paging the footer starts: the next page is appended and the cursor advances.
        val trail = PageCursorTrail()
        val rows = mutableStateOf<List<Series>>(emptyList())
        val heroes = mutableStateOf<List<Series>>(emptyList())
        val cursor = mutableStateOf<String?>(null)
        val loading = mutableStateOf(false)
        val error = mutableStateOf<Throwable?>(null)
        val moreError = mutableStateOf<Throwable?>(null)
        val loadingMore = mutableStateOf(false)
        val generation = mutableIntStateOf(0)
        // Loads the first page into rows and sets cursor for the next page.
        catalogBodyRefresh(trail, api, "category:all", generation, loading, error, moreError, false, heroes, rows, cursor)
        assertEquals(first, rows.value.map { it.title })
        val scope = CoroutineScope(Dispatchers.IO)
        // loadMoreAction returns the action, which is invoked at once on the IO scope. The busy
        // loop waits for loadingMore to clear.
        loadMoreAction(scope, cursor, loadingMore, loading, generation, moreError, false, api, "", trail, "category:all", rows, error, heroes)()
        while (loadingMore.value) Thread.sleep(10)
        assertEquals(two, rows.value.map { it.title })
        // A cursor the server never issued fails that page only; the rows stay.
        cursor.value = "bm90LWEtY3Vyc29y"
        scope.loadMore(trail, api, "category:all", false, "", error, generation, loading, loadingMore, cursor, rows, heroes, moreError)
        while (loadingMore.value) Thread.sleep(10)
        // The failure is kept in moreError with the server's code, while rows and error stay
        // untouched.
        assertEquals("INVALID_CURSOR", (moreError.value as ApiFailure).code)
        assertEquals(two.size, rows.value.size)
        assertNull(error.value)
        // A first page the server refuses is the list's error (with its retry), not an empty list.
        catalogBodyRefresh(trail, api, "category:nope", generation, loading, error, moreError, false, heroes, rows, cursor)
        assertEquals("INVALID_ARGUMENT", (error.value as ApiFailure).code)
        // loading is cleared even though the page failed.
        assertEquals(false, loading.value)
    }

    @Test fun searchSuggestsThenShowsResultsAndKeepsTheTerm() {
        show { SearchScreen(api, store, { opened += it }, {}, {}, {}) }
        val hot = titles(server.catalog.rankings(mapOf("type" to "search")))
        shows(hot.first())
        // The search field is the first node that accepts SetText.
        val field = eventually("search field") { nodes().firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null } }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("长"))
        val suggested = server.catalog.suggest(mapOf("q" to "长")).getJSONArray("suggestions").getJSONObject(0)
        // alone avoids matching the field or any other node that also shows the suggestion text.
        click(suggested.getString("text"), alone = true)
        assertEquals(listOf(suggested.getString("seriesId")), opened)
        click("搜索")
        val results = server.catalog.search(mapOf("q" to "长"))
        shows("找到约 ${results.getInt("totalApprox")} 个结果")
        shows(titles(results).first())
        // Recent searches are kept most recent first, as the later two-term check confirms.
        assertEquals("长", store.searches().first())
        // A term nothing matches shows the empty state.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("无此片"))
        click("搜索")
        shows("没有找到相关作品")
        assertEquals(listOf("无此片", "长"), store.searches().take(2))
    }

    @Test fun rankingsByTypeAndCategory() {
        show { RankingsScreen(api, { opened += it }, {}) }
        shows(titles(server.catalog.rankings(mapOf("type" to "hot"))).first())
        click("高分榜")
        click("动漫")
        // The first item of the score ranking filtered to anime, unwrapped from its "series"
        // object.
        val top = server.catalog.rankings(mapOf("type" to "score", "genreId" to "anime")).getJSONArray("items").getJSONObject(0).getJSONObject("series")
        shows(top.getString("title"))
        click(top.getString("title"))
        assertEquals(top.getString("id"), opened.single())
        val error = mutableStateOf<Throwable?>(null)
        // Called directly with a ranking type the server refuses; the failure is left in error.
        runBlocking { refreshRanking(api, "nope", "all", mutableStateOf(false), error, mutableStateOf(emptyList()), mutableStateOf("")) }
        assertEquals("INVALID_ARGUMENT", (error.value as ApiFailure).code)
    }
}
