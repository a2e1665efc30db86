package com.galtedex.app

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StubServer

/** The series page's detail block, fed from the stand-in server, as the player page lays it out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SeriesPageTest {
    private val server = StubServer.start()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val api = YueApi("https://app.example", File(app.cacheDir, "catalog-v1")).also { AccountManager(app, it).acceptPrivacy() }
    private val store = LocalStore(app)
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val series = runBlocking { api.detail("ser_tv01") }
    private val target = PlayTarget(series = series, episode = series.episodes.first())

    private fun show(content: @Composable () -> Unit) {
        activity.setContent { QingmuTheme(content = content) }
        idle()
    }

    private fun idle() {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    private fun nodes(): List<SemanticsNode> {
        fun find(v: View): RootForTest? = if (v is RootForTest) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(true)
    }

    private fun texts() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

    private fun click(match: (SemanticsNode) -> Boolean) {
        nodes().first { match(it) && it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun click(label: String) = click { texts(it).contains(label) }

    private fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    @Test fun detailsSynopsisAndRelated() {
        val related = mutableStateOf(emptyList<Series>())
        runBlocking { loadRelated(series, api, related) }
        val home = runBlocking { api.home() }
        assertEquals((home.featured + home.recommendations).map { it.id }.distinct().filter { it != series.id }.take(8), related.value.map { it.id })

        val opened = mutableListOf<String>()
        val rows = related.value.chunked(3)
        show {
            LazyColumn {
                item { with(PlayerItemLambda(series, target, mutableStateOf(true), mutableStateOf(false))) { invoke() } }
                item { FilmInformationItem(series)(this) }
                items(rows.size) { PlayerPresentationPosterGridItem(rows, { id -> opened += id })(this, it) }
            }
        }
        val shown = texts()
        assertTrue(shown.containsAll(listOf(series.title, series.synopsis, series.actors, series.directors)))
        click { texts(it).contains(related.value.first().seriesBadge()) }
        assertEquals(listOf(related.value.first().id), opened)
    }

    @Test fun favoriteSourcesAndShare() {
        val favorite = mutableStateOf(store.isFavorite(series.id))
        val sheet = mutableStateOf<String?>(null)
        show {
            LazyColumn { item { PlayerActionRow(favorite, mutableIntStateOf(0), store, series, activity, target, api, sheet)(this) } }
        }
        click("追剧")
        repeat(100) { if (!store.isFavorite(series.id)) { Thread.sleep(50); idle() } }
        assertTrue(favorite.value && store.isFavorite(series.id))

        click("换源")
        assertEquals("sources", sheet.value)
        click("分享")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertTrue((chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!).contains("《${series.title}》"))
    }
}
