/*
 * Walks MainActivity's routes on a 400x800 dp screen against the stub server. Every step clicks a
 * label, then waits, through ScreenProbe.until, for the screen whose first text, after the back
 * arrow and refresh indicator are skipped, is the expected title. Back goes through the activity's
 * OnBackPressedDispatcher or a synthetic edge swipe, and each back is checked against the screen
 * below it on the stack.
 */
package com.galtedex.app

import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Every route of YueAppContent opened from the start, as a user reaches it; back returns through the stack. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class RoutesTest {
    /**
     * Property initializers run in order, so the stub server is listening before MainActivity is
     * set up on the next line.
     */
    private val server = stubServer()
    private val app = ScreenProbe(Robolectric.buildActivity(MainActivity::class.java).setup().get())

    /** A screen is known by its first text past the back arrow and the refresh indicator. */
    private fun at(title: String) = app.until { app.texts().first { it !in setOf("←", "返回", "下拉刷新") } == title }
    private fun open(label: String, title: String) { app.click(label); at(title) }
    private fun back(title: String) { app.activity.onBackPressedDispatcher.onBackPressed(); at(title) }

    /**
     * Sends a down at x=2 near the left edge, moves to 60 and 300 and an up at 300, all at y=400,
     * with event times 0, 16, 32 and 48 ms after start.
     */
    private fun swipeFromLeftEdge() {
        val start = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 2f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 300f)
            .forEachIndexed { i, (action, x) ->
                val event = MotionEvent.obtain(start, start + i * 16L, action, x, 400f, 0)
                app.activity.dispatchTouchEvent(event)
                // Each obtained event is recycled once it has been dispatched.
                event.recycle()
            }
    }

    @Test fun everyRouteOpensAndBackReturns() {
        // The consent screen comes first; home is reached only after accepting.
        app.click("同意并继续")
        at("首页")
        listOf("观看历史" to "观看历史", "本地与缓存" to "本地与缓存", "片库" to "片库").forEach { (label, title) ->
            open(label, title)
            back("首页")
        }
        // Back walks the stack: home -> search -> rankings -> search -> home.
        open("搜索", "搜索片名、演员或类型")
        open("完整榜单 ›", "排行榜")
        back("搜索片名、演员或类型")
        back("首页")
        open("排行榜", "排行榜")
        back("首页")

        open("剧场", "剧场")
        open("追剧", "追剧")
        // On a fresh install the followed list is empty.
        assertTrue(app.shows("暂无追剧"))
        open("我的", "游客")
        listOf("游客" to "账号登录", "追剧收藏" to "追剧", "观看历史" to "观看历史", "隐私政策与用户协议" to "隐私政策与用户协议").forEach { (label, title) ->
            open(label, title)
            back("游客")
        }
        open("外观与播放设置", "外观与播放设置")
        // The edge swipe must act like back: it leaves the settings page for the 我的 page, whose
        // title reads 游客.
        swipeFromLeftEdge()
        at("游客")
    }
}
