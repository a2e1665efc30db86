/*
 * Tests SettingsScreen. The dark-mode switch is checked through a state that the test owns. Cache
 * clearing is checked by filling the catalog page cache and planting a poster file beforehand,
 * then inspecting memory and disk afterwards. The reward-ad flow runs in the full MainActivity
 * from consent onward.
 */
package com.galtedex.app

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun darkModeSwitch() {
        val dark = mutableStateOf(false)
        // The composable reads dark.value, so each write from the callback recomposes the screen
        // with the new value.
        val screen = ScreenProbe { SettingsScreen(YueApi("https://app.example"), {}, dark.value) { dark.value = it } }
        screen.click("深色模式")
        assertEquals(true, dark.value)
        // A second click flips the switch back, so it toggles rather than only setting true.
        screen.click("深色模式")
        assertEquals(false, dark.value)
    }

    /** Clearing caches, after its confirm, drops the catalog pages (memory and disk) and the poster files. */
    @Test fun clearCaches() {
        // The stub server must be listening before refresh fetches the category page.
        stubServer()
        val catalogDir = File(app.cacheDir, "catalog-test")
        val api = YueApi("https://app.example", catalogDir)
        // Fills "category:all" in memory and under catalogDir, so both places have something to
        // clear.
        runBlocking { api.catalog.refresh("category:all") }
        // The poster file is written by hand into posters-v2, so the check below depends only on
        // the screen removing files there.
        val posters = File(app.cacheDir, "posters-v2").apply { mkdirs(); File(this, "p.img").writeText("x") }
        assertNotNull(api.catalog.peek("category:all"))
        val screen = ScreenProbe { SettingsScreen(api, {}, false) {} }
        screen.click("清理缓存")
        // 清除 is the confirm step; clicking 清理缓存 alone is not followed by these checks.
        screen.click("清除")
        screen.until { screen.shows("缓存已清理") }
        assertNull(api.catalog.peek("category:all"))
        // walk also yields directories, and only files are compared, so emptied folders may
        // remain.
        assertEquals(emptyList<File>(), catalogDir.walk().filter { it.isFile }.toList())
        assertEquals(emptyList<File>(), posters.walk().filter { it.isFile && it.name == "p.img" }.toList())
    }

    /**
     * From the start (我的 → 外观与播放设置): the reward video's close grants 30 minutes without ads,
     * a second try at once is held back by the frequency rule, and the diagnostics panel stays hidden.
     */
    @Test fun rewardFromSettingsPage() {
        stubServer()
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        // The primary ScreenProbe constructor does not rebind the Compose UI dispatcher, unlike
        // the composable one, so it is done here before the activity is built.
        composeOnThisTest()
        val screen = ScreenProbe(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // The ad views are searched for under the window's decor view, outside the semantics tree
        // that ScreenProbe reads.
        val root = screen.activity.window.decorView
        screen.click("同意并继续")
        screen.click("我的")
        screen.click("外观与播放设置")
        screen.click("观看广告，30 分钟免广告")
        screen.until { AdsTesting.findByDescription(root, "关闭广告") != null }
        AdsTesting.findByDescription(root, "关闭广告")!!.performClick()
        screen.until { screen.shows("已开启 30 分钟免广告") }
        assertTrue(AdBenefits.active(app))
        assertFalse(screen.shows("GroMore 全样式联调"))
        // An immediate second request must be refused: a cancel message, no close button, and a
        // throttled entry among the last three telemetry events.
        screen.click("观看广告，30 分钟免广告")
        screen.until { screen.shows("本次广告已取消") }
        assertEquals(null, AdsTesting.findByDescription(root, "关闭广告"))
        assertTrue(AdTelemetry.events.value.takeLast(3).any { it.contains("throttled") })
    }
}
