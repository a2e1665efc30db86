package com.galtedex.app

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.renderer.DlnaRenderer

/** The series page from the start (search 锦绣长歌, 详情), as WatchScreen and PlayerScreen compose it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class SeriesPageTest {
    private val server = stubServer()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val screen = ScreenProbe(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    private val downloads = DownloadServiceStarter(app)

    private fun sessionsOf(seriesId: String) = server.accounts.playbacks.values.filter { it.seriesId == seriesId }.map { it.episodeId }.distinct()

    @Test fun seriesPage() {
        network(app, wifi = true)
        val store = LocalStore(app)
        screen.click("同意并继续")
        screen.click("搜索")
        screen.input("", "锦绣长歌") // the search field, empty
        screen.click("搜索")
        screen.click("详情")
        screen.until { screen.shows("影片信息") }
        // The page plays the first episode: the server handed out its session.
        val series = runBlocking { YueRuntime.api(app).detail(server.accounts.playbacks.values.single().seriesId) }
        assertEquals(listOf(series.episodes.first().id), sessionsOf(series.id))
        assertTrue(screen.texts().containsAll(listOf(series.title, series.synopsis, series.actors, series.directors)))

        screen.click("追剧")
        screen.until { screen.shows("已追") && store.isFavorite(series.id) }
        screen.click("分享")
        val chooser = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("《${series.title}》"))
        screen.click("换源")
        screen.until { screen.shows("刷新视频源") }
        screen.activity.onBackPressedDispatcher.onBackPressed()
        screen.until { !screen.shows("刷新视频源") }

        // A related poster opens that series' page; back returns to this one. Cast to a TV meanwhile,
        // the episode goes on there where the TV was.
        System.setProperty("galtedex.dlna.interface", "lo")
        DlnaRenderer().use { tv ->
            screen.click("投屏"); screen.click(tv.name)
            screen.until { tv.state == "PLAYING" }
            screen.click("前进10秒")
            screen.until { tv.position >= 10_000 }
            val cast = tv.uri
            screen.activity.onBackPressedDispatcher.onBackPressed() // the cast sheet
            screen.until { !screen.shows("结束投屏") }
            val related = runBlocking { YueRuntime.api(app).home() }.let { home -> (home.featured + home.recommendations).first { it.id != series.id } }
            screen.click("${related.title} 海报")
            screen.until { sessionsOf(related.id).isNotEmpty() && screen.shows("${related.title} · ") }
            screen.activity.onBackPressedDispatcher.onBackPressed()
            screen.until { screen.shows("${series.title} · ") && !screen.shows("${related.title} · ") }
            // Cast again under a new session of this series.
            screen.until { tv.uri != cast && tv.state == "PLAYING" }
            assertEquals(series.id, server.accounts.playbacks[tv.uri!!.substringAfter("/hls/").substringBefore("/")]?.seriesId)
            assertTrue(tv.position >= 10_000)
            screen.click("投屏"); screen.click("结束投屏")
            screen.until { tv.state == "STOPPED" }
        }

        // An episode chosen in the download sheet downloads and is listed on the local page.
        val episode = series.episodes[1]
        screen.click("下载")
        screen.click(episode.title, last = true)
        screen.click("开始下载 1 集")
        val library = OfflineLibrary.get(app)
        screen.until { downloads.pump(); library.videos.value.any { it.metadata.episodeId == episode.id && library.completed(it.id) != null } }
        screen.click("下载")
        screen.click("查看下载列表")
        screen.until { screen.shows("本地与缓存") }
        assertTrue(screen.shows("已下载 · 可离线观看") && screen.shows(series.title))
        assertFalse(screen.shows("选择下载集数"))

        // Back through search to home: 追剧 on the page put the series on the 追剧 tab.
        screen.activity.onBackPressedDispatcher.onBackPressed()
        screen.until { screen.shows("搜索片名、演员或类型") }
        screen.activity.onBackPressedDispatcher.onBackPressed()
        screen.click("追剧")
        screen.until { screen.texts().first() == "追剧" && screen.shows(series.title) }
    }
}
