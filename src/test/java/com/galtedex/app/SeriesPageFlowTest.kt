package com.galtedex.app

// Pending: moves to src/test/java once PlaybackScreen.kt (PlayerScreen), Navigation.kt and
// PosterPageContent.kt/WatchScreen.kt are in the build (pom excludes).

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/** Opening a series as the app joins it: MediaExpansionHost, DetailLoader, PosterPageContent, WatchScreen, PlayerScreen. */
@RunWith(RobolectricTestRunner::class)
class SeriesPageFlowTest {
    @Test fun opensSeriesPage() {
        val server = StubServer.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val api = YueApi("https://app.example", File(app.cacheDir, "catalog-v1")).also { AccountManager(app, it).acceptPrivacy() }
        val store = LocalStore(app)
        val nav = MediaNavigation()
        val route = mutableStateOf("home")
        val seriesId = mutableStateOf<String?>(null)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            QingmuTheme {
                MediaExpansionHost(nav, {}, { DetailLoader(api)(it) }) { page ->
                    PosterPageContent(api, store, nav, route, seriesId, mutableStateListOf(), {}).invoke(page, currentComposer, 0)
                }
            }
        }
        detail(api, nav, seriesId, route, "ser_tv01")
        val series = server.catalog.find("ser_tv01")
        // The page plays the first episode once its details arrived: the server hands out a session.
        repeat(100) {
            if (server.accounts.playbacks.values.none { it.seriesId == series.id }) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20)
            }
        }
        val page = nav.pages.single()
        assertTrue(page.open && page.ready && page.initialDetail.isCompleted)
        assertEquals(listOf(series.episodes.first().id), server.accounts.playbacks.values.filter { it.seriesId == series.id }.map { it.episodeId }.distinct())
        fun find(v: View): RootForTest? = if (v is RootForTest) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val texts = find(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(true)
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        assertTrue(texts.any { it.contains(series.title) })
    }
}
