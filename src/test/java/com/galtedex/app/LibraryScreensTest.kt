package com.galtedex.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Favorites and history screens over the local store. */
@RunWith(RobolectricTestRunner::class)
class LibraryScreensTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val api = YueApi("https://app.example")
    private val store = LocalStore(app)
    private val cover = "https://posters.example/v1/posters/" + "0".repeat(64)

    /** An added favorite is listed with its progress and filtered by it; the labelled remove deletes it. */
    @Test fun favoriteListFilterRemove() {
        store.toggleFavorite("s1", "山河剧", cover)
        store.saveProgress("online:s1:e1", "s1", "e1", null, "山河剧", 30_000, 120_000, false, cover)
        val opened = ArrayList<String>()
        val screen = ScreenProbe { FavoritesScreen(api, store, {}, { opened += it }, true, {}, {}) }
        screen.until { screen.shows("山河剧") && screen.shows("1 部") && screen.shows("看到 0:30") }
        screen.click("已看完")
        screen.until { screen.shows("暂无追剧") }
        screen.click("未看完")
        screen.until { screen.shows("山河剧") }
        screen.click("编辑")
        screen.click("移除")
        screen.until { !store.isFavorite("s1") && screen.shows("暂无追剧") }
    }

    /** A history row opens through openHistory with its saved position; manage then clear empties the list. */
    @Test fun historyResumeAndClear() {
        store.saveProgress("online:s2:e3", "s2", "e3", null, "长夜剧", 65_000, 120_000, false, cover)
        val opened = ArrayList<History>()
        val screen = ScreenProbe { HistoryScreen(api, store, {}, { opened += it }) }
        screen.until { screen.shows("长夜剧") && screen.shows("看到 1:05") }
        screen.click("长夜剧")
        assertEquals(listOf("online:s2:e3" to 65_000L), opened.map { it.mediaKey to it.positionMs })
        assertFalse(screen.shows("清空记录"))
        screen.click("管理")
        screen.click("清空记录")
        screen.click("清空")
        screen.until { screen.shows("暂无观看历史") }
        assertTrue(store.histories().isEmpty())
    }
}
