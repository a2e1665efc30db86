/*
 * Exercises PlayerScreen end to end under Robolectric with StubServer as the backend: playback and
 * resume, episode and source switching, auto-next, speed, danmaku, quality fallback, load retries
 * and DLNA casting. The screen is composed into one activity inside QingmuTheme. target and
 * unreachable are Compose state, so tests change them and the screen recomposes. The ExoPlayer is
 * found by walking the view tree to the PlayerView, and controls are found and clicked through the
 * semantics tree. Side effects are checked through LocalStore history and the server's playback
 * records.
 */
package com.galtedex.app

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.renderer.DlnaRenderer
import stubs.server.StubServer

/** PlayerScreen as the app calls it, against the stand-in server; the player is read from its PlayerView. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h900dp")
class PlayerTest {
    /**
     * Must be built first: the series lookup below reads this server's catalog.
     */
    private val server = StubServer.start()
    private val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<Application>()
    /**
     * The catalog cache file sits under the app cache directory; privacy is accepted on an
     * AccountManager built over this api before any request.
     */
    private val api = YueApi("https://app.example", File(app.cacheDir, "catalog-v1")).also { AccountManager(app, it).acceptPrivacy() }
    private val store = LocalStore(app)
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    // A series offered by more than one source, so the source row shows.
    private val series = runBlocking {
        // Groups catalog series by title and takes the first title with several entries whose
        // first entry has more than two episodes, then loads that entry's detail.
        api.detail(server.catalog.series.groupBy { it.title }.values.first { it.size > 1 && it[0].episodes.size > 2 }[0].id)
    }
    /**
     * Compose state, so a write from nextEpisode or from a test recomposes PlayerScreen with the
     * new episode.
     */
    private var target by mutableStateOf(PlayTarget(series = series, episode = series.episodes[0]))
    /**
     * When set, the screen is composed with this API instead of api; null means api.
     */
    private var unreachable by mutableStateOf<YueApi?>(null)

    /**
     * nextEpisode writes target, which is how tests see an episode change.
     */
    private fun show(sources: List<VideoSource> = emptyList(), selectSource: (String) -> Unit = {}) {
        activity.setContent {
            QingmuTheme {
                PlayerScreen(unreachable ?: api, store, target, back = {}, reselect = {}, nextEpisode = { target = it },
                    selectSource = selectSource, list = sources, origin = "test")
            }
        }
    }

    private fun until(limitMs: Long = 30_000, condition: () -> Boolean) {
        var waited = 0L
        // A condition that throws counts as false, so checks may read the player or nodes before
        // they exist.
        while (!runCatching(condition).getOrDefault(false)) {
            // The message gathers the player's state, error chain, playing flag, position, media
            // URI and on-screen texts; if gathering throws, that error becomes the message.
            check(waited < limitMs) { "timed out: " + runCatching { "${player.playbackState} ${generateSequence(player.playerError as Throwable?) { it.cause }.joinToString(" <- ")} ${player.isPlaying} ${player.currentPosition} ${player.currentMediaItem?.localConfiguration?.uri} " + nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() } }.getOrElse { it.toString() } }
            // Each round advances the main looper 20 ms and sleeps 5 ms; the limit counts looper
            // time, so 30_000 ms is 1_500 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(5); waited += 20
        }
    }

    /**
     * Depth-first search that returns the first view of the given type.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    /**
     * Throws while there is no PlayerView or it has no player yet; until swallows that while
     * waiting.
     */
    private val player get() = find(activity.window.decorView, PlayerView::class.java)!!.player!!

    private fun root(view: View): RootForTest? = view as? RootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    /**
     * Merging is disabled, so each node is listed on its own, and click must climb to a clickable
     * ancestor.
     */
    private fun nodes(): List<SemanticsNode> = root(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(false)

    /**
     * Matches a node whose content description contains the label or whose text equals it; the
     * first in tree order wins.
     */
    private fun node(label: String) = nodes().firstOrNull { n ->
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true ||
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true
    }

    /** Clicks the control with this description or text, or the nearest clickable node around it. */
    private fun click(label: String) {
        until { node(label) != null }
        var n: SemanticsNode? = node(label)
        // Climbs parents until a node has an OnClick action; n!! throws if none is found.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        // Idles the main looper so the click's effects are applied before returning.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After fun leave() {
        // Empties the content so PlayerScreen leaves composition after each test.
        activity.setContent { }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * History entries for online episodes use the key online:<series id>:<episode id>.
     */
    private fun history(episode: Episode) = store.histories().firstOrNull { it.mediaKey == "online:${series.id}:${episode.id}" }

    /** An episode plays from its HLS session to a position; leaving saves it, and opening it again resumes there. */
    @Test fun playsAndResumes() {
        show()
        // At least 2_000 ms played, so there is a nonzero position to save.
        until { player.isPlaying && player.currentPosition >= 2_000 }
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/index.m3u8"))
        assertEquals("application/x-mpegURL", player.currentMediaItem!!.localConfiguration!!.mimeType)
        click("暂停")
        assertFalse(player.playWhenReady)
        // Taken after the pause; the saved history must equal it exactly.
        val paused = player.currentPosition
        // Removing the screen is what saves the progress checked next.
        activity.setContent { }
        shadowOf(Looper.getMainLooper()).idle()
        val saved = history(series.episodes[0])!!
        assertEquals(paused, saved.positionMs)
        assertFalse(saved.completed)
        show()
        until { player.playbackState == Player.STATE_READY }
        // When the screen is reopened, playback must be at or past the saved position.
        assertTrue(player.currentPosition >= saved.positionMs)
    }

    /** Picking another episode in the episodes sheet saves this one and plays the next. */
    @Test fun switchesEpisode() {
        show()
        until { player.isPlaying && player.currentPosition >= 1_000 }
        click("第 2 集")
        assertEquals(series.episodes[1], target.episode)
        assertTrue(history(series.episodes[0])!!.positionMs >= 1_000)
        until { player.isPlaying }
        // The second path segment of the playing URI is the playback session, which the server
        // maps to the episode it was opened for.
        val session = player.currentMediaItem!!.localConfiguration!!.uri.pathSegments[1]
        assertEquals(series.episodes[1].id, server.accounts.playbacks[session]!!.episodeId)
    }

    /** Auto-next on: when an episode ends, the next playable episode plays. */
    @Test fun autoNextPlaysNextEpisode() {
        // commit writes the preference synchronously, before the screen reads it.
        app.getSharedPreferences("playback", 0).edit().putBoolean("autoNext", true).commit()
        show()
        until { player.isPlaying && player.duration > 0 }
        // Jumps to 500 ms before the end so the episode ends quickly.
        player.seekTo(player.duration - 500)
        until { target.episode != series.episodes[0] }
        // The next episode chosen is the first playable one after episode 1, so unplayable
        // episodes are skipped.
        assertEquals(series.episodes.drop(1).first { it.playable }, target.episode)
        // The ended episode is saved as completed.
        assertTrue(history(series.episodes[0])!!.completed)
    }

    /** Speed: the sheet sets the player's speed and keeps it for the next episode. */
    @Test fun changesSpeed() {
        show()
        until { player.isPlaying }
        // The clicks run in order, and each waits for its label to appear.
        click("播放设置"); click("倍速"); click("1.5×")
        assertEquals(1.5f, player.playbackParameters.speed)
        // The chosen speed is also stored under speed in the playback preferences.
        assertEquals(1.5f, app.getSharedPreferences("playback", 0).getFloat("speed", 1f))
    }

    /** Another source chosen under the video goes to the caller as that source's series id. */
    @Test fun switchesSource() {
        val sources = runBlocking { api.sources(series.id) }
        // A source whose series id differs from the current one.
        val other = sources.first { it.seriesId != series.id }
        var chosen: String? = null
        show(sources) { chosen = it }
        until { player.isPlaying }
        // Clicked by the label videoSourceLabel builds for it among all the sources.
        click(videoSourceLabel(other, sources))
        // selectSource receives that source's series id; the test does not change target.
        assertEquals(other.seriesId, chosen)
    }

    /** Danmaku: switched on, the minute segments load into the view; a comment is sent, and a second one at once is refused (429). */
    @Test fun loadsAndSendsDanmaku() {
        show()
        until { player.isPlaying }
        click("开启弹幕")
        // The private comments field of DanmakuView is read by reflection to see what the view
        // holds.
        val view = find(activity.window.decorView, DanmakuView::class.java)!!
        val shown = DanmakuView::class.java.getDeclaredField("comments").apply { isAccessible = true }
        // Segment 0 fetched straight from the API; the view must hold the same number of comments.
        val expected = runBlocking { api.danmaku(series.id, series.episodes[0].id, 0).items }
        until { (shown.get(view) as List<*>).size == expected.size }
        // Opens the send field from the settings sheet, checks that opening it paused the player,
        // types through the SetText action, then clicks the send button.
        fun send(text: String) {
            click("播放设置"); click("发送弹幕")
            assertFalse(player.playWhenReady)
            nodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("弹幕内容") == true }
                .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
            click("发送弹幕")
        }
        send("好看")
        until { (shown.get(view) as List<*>).any { (it as DanmakuComment).text == "好看" } }
        // The server must also return the new comment in segment 0.
        assertTrue(runBlocking { api.danmaku(series.id, series.episodes[0].id, 0).items }.any { it.text == "好看" })
        // Sent right after the first, so the server refuses it and the screen shows its rate-limit
        // message.
        send("再来一条")
        until { node("请求过于频繁，请 5 秒后重试。") != null }
    }

    /** A line the server no longer offers falls back to automatic quality. */
    @Test fun qualityFallsBack() {
        // line_9 exists only in this copy of the series, which keeps the first episode.
        target = PlayTarget(series = series.copy(lines = series.lines + Quality("line_9", "线路九")), episode = series.episodes[0])
        show()
        until { player.isPlaying }
        // Sessions opened so far, so the next new session can be told apart.
        val first = server.accounts.playbacks.keys.toSet()
        click("画质"); click("线路九")
        // Waits until the player's session id is one not seen before.
        until { player.currentMediaItem!!.localConfiguration!!.uri.pathSegments[1] !in first }
        // That new session was opened with quality auto.
        assertEquals("auto", server.accounts.playbacks[player.currentMediaItem!!.localConfiguration!!.uri.pathSegments[1]]!!.quality)
    }

    /** An unreachable API is retried twice, 1 s and then 2 s later, before the error shows; retry then loads. */
    @Test fun retriesLoad() {
        // A second API at port 1 of the same host, used by show until cleared.
        unreachable = YueApi("https://app.example:1", File(app.cacheDir, "catalog-v1"))
        val start = SystemClock.uptimeMillis()
        show()
        until { node("重试") != null }
        // Two retries 1 s and then 2 s apart put at least 3_000 ms of uptime before the retry
        // button appears; uptime advances as until idles the main looper.
        assertTrue(SystemClock.uptimeMillis() - start >= 3_000)
        // Back to the working API before retrying, so the retry can load.
        unreachable = null
        click("重试")
        until { player.isPlaying }
    }

    /** Cast from the player: find the TV, cast this episode, pause, seek, raise the volume, read the TV's position, stop. */
    @Test fun castsFromThePlayer() {
        // Points DLNA at the network interface named lo.
        System.setProperty("galtedex.dlna.interface", "lo")
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The active network reports Wi-Fi transport.
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        // use closes the renderer when the block ends, even if an assertion fails.
        DlnaRenderer().use { tv ->
            show()
            until { player.isPlaying }
            click("投屏"); click(tv.name)
            // Both the renderer's state and the on-screen casting label must show.
            until { tv.state == "PLAYING" && node("正在投屏到 ${tv.name}") != null }
            assertTrue(tv.uri!!.endsWith("/index.m3u8"))
            // Local playback is stopped while casting.
            assertFalse(player.isPlaying)
            click("暂停")
            until { tv.state == "PAUSED_PLAYBACK" }
            click("前进10秒")
            // Skipping forward 10 s must move the TV's position to at least 10_000 ms.
            until { tv.position >= 10_000 }
            click("+")
            // One press of + must leave the TV volume at 30.
            until { tv.volume == 30 }
            // The status line must show the TV name, a position from 0:10 to 0:19, and a total of
            // 24:00.
            until { nodes().any { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.startsWith("${tv.name} · 0:1") && it.text.endsWith("/ 24:00") } == true } }
            click("结束投屏")
            // Ending the cast stops the TV and brings the local player back to ready.
            until { tv.state == "STOPPED" && player.playbackState == Player.STATE_READY }
            // The position reached on the TV is saved into history.
            assertTrue(history(series.episodes[0])!!.positionMs >= 10_000)
        }
    }
}
