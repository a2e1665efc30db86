/*
 * Drives the favorites, history and Mine Compose screens through ScreenProbe, with their data
 * written into LocalStore beforehand. Each test seeds favorites or progress entries, waits for the
 * expected labels, clicks controls by label, and then checks both the screen and the store. The
 * screens are therefore tested as readers and writers of the same store the test seeds.
 */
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Favorites, history and Mine screens over the local store. */
@RunWith(RobolectricTestRunner::class)
class LibraryScreensTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val api = YueApi("https://app.example")
    private val store = LocalStore(app)
    private val cover = "https://posters.example/v1/posters/" + "0".repeat(64)

    /** An added favorite is listed with its progress and filtered by it; the labelled remove deletes it. */
    @Test fun favoriteListFilterRemove() {
        store.toggleFavorite("s1", "山河剧", cover)
        // 30_000 of 120_000 ms and not completed: the card shows 0:30, and the test expects the
        // first filter clicked to hide it and the second to list it.
        store.saveProgress("online:s1:e1", "s1", "e1", null, "山河剧", 30_000, 120_000, false, cover)
        val opened = ArrayList<String>()
        val screen = ScreenProbe { FavoritesScreen(api, store, {}, { opened += it }, true, {}, {}) }
        // All three labels must show at once: the title, the count of one series and the saved
        // position.
        screen.until { screen.shows("山河剧") && screen.shows("1 部") && screen.shows("看到 0:30") }
        screen.click("已看完")
        screen.until { screen.shows("暂无追剧") }
        screen.click("未看完")
        screen.until { screen.shows("山河剧") }
        screen.click("编辑")
        screen.click("移除")
        // Removal is checked in the store as well as on screen.
        screen.until { !store.isFavorite("s1") && screen.shows("暂无追剧") }
    }

    /** A history row opens through openHistory with its saved position; manage then clear empties the list. */
    @Test fun historyResumeAndClear() {
        store.saveProgress("online:s2:e3", "s2", "e3", null, "长夜剧", 65_000, 120_000, false, cover)
        val opened = ArrayList<History>()
        val screen = ScreenProbe { HistoryScreen(api, store, {}, { opened += it }) }
        // 65_000 ms is shown as 1:05, minutes then two-digit seconds.
        screen.until { screen.shows("长夜剧") && screen.shows("看到 1:05") }
        screen.click("长夜剧")
        // The callback receives the History entry itself; its media key and saved position must
        // match what was stored, so resuming starts at 65 s.
        assertEquals(listOf("online:s2:e3" to 65_000L), opened.map { it.mediaKey to it.positionMs })
        // The clear action is absent until manage mode is entered.
        assertFalse(screen.shows("清空记录"))
        screen.click("管理")
        screen.click("清空记录")
        // The last click confirms the clear; afterwards both the list and the store must be empty.
        screen.click("清空")
        screen.until { screen.shows("暂无观看历史") }
        assertTrue(store.histories().isEmpty())
    }

    /** Mine counts favorites and history; share records its event, then opens the chooser; about opens and closes. */
    @Test fun mineStatsShareAbout() {
        // Started so the share event recorded by the Mine screen has a server to reach.
        val server = stubServer()
        store.toggleFavorite("s1", "山河剧", cover)
        store.saveProgress("online:s2:e3", "s2", "e3", null, "长夜剧", 65_000, 120_000, false, cover)
        store.saveProgress("online:s3:e1", "s3", "e1", null, "银河剧", 5_000, 120_000, false, cover)
        val accounts = AccountManager(app, api).apply { acceptPrivacy() }
        val screen = ScreenProbe { MineScreen(api, store, {}, {}, {}, {}, {}, {}, accounts, {}, {}) }
        // zipWithNext pairs each text with the next one, so each count must sit directly before
        // its label: one favorite, then two history entries.
        screen.until { screen.texts().zipWithNext().containsAll(listOf("1" to "已追剧", "2" to "观看历史")) }
        screen.click("分享小柿子")
        val chooser = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The shared text is wrapped in the chooser intent as EXTRA_INTENT and must end with the
        // download link under the API's base URL.
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://app.example/download/latest.apk"))
        // flush is awaited before the server's activity events are read, so the share event must
        // be there afterwards.
        runBlocking { accounts.flush() }
        assertTrue(server.accounts.activityEvents.values.any { it.getString("action") == "share" })
        screen.click("关于我们")
        screen.until { screen.shows("小柿子 v0.8.44") }
        screen.click("知道了")
        screen.until { !screen.shows("小柿子 v0.8.44") }
    }
}
