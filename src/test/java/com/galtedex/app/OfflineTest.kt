/*
 * Runs the offline download flow end to end under Robolectric against StubServer. The library
 * prepares an episode, DownloadServiceStarter hands the library's service intents to
 * OfflineDownloadService, and Compose screens are read and clicked through their semantics trees.
 * Each test starts from new OfflineLibrary and YueRuntime singletons on a simulated validated
 * network. It waits by pumping the main looper and service intents until a condition holds. The
 * tests cover download, offline playback, listing and removal, pause and resume, clearing all,
 * local video import, and the unsupported-format, low-space and Wi-Fi-only branches.
 */
package com.galtedex.app

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.server.StubServer

/**
 * Offline downloads against the stand-in server: OfflineLibrary.get prepares the episode's HLS,
 * OfflineDownloadService (driven here with the intents the library sends) runs media3's
 * DownloadManager, LocalScreen lists, plays and removes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflineTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Shared by all helpers below; it records whether the service was ever created, so tearDown
     * destroys only one that exists.
     */
    private val downloads = DownloadServiceStarter(app)

    @Before fun setUp() {
        // Other builds on this machine may hold the server's port for a while.
        repeat(120) { if (runCatching { StubServer.start() }.isSuccess) return@repeat else Thread.sleep(1_000) }
        // Called again outside runCatching, so if every earlier attempt failed, the failure
        // surfaces here instead of later in the test.
        StubServer.start()
        // Each test gets new OfflineLibrary and YueRuntime instances, because their cached
        // instance fields are nulled here.
        resetSingletons()
        // Wi-Fi by default; the branch test switches to a metered network itself.
        network(app, wifi = true)
        // The !! asserts that the runtime's API carries an account manager; privacy is accepted
        // before any test code runs.
        YueRuntime.api(app).accounts!!.acceptPrivacy()
    }

    @After fun tearDown() {
        // Tests that never pump a service intent leave the controller uninitialised, so only a
        // created service is destroyed.
        if (downloads.started) downloads.service.destroy()
        // Runs before resetSingletons, while OfflineLibrary.get still returns this test's library
        // rather than building a new one.
        OfflineLibrary.get(app).releaseForTest()
        resetSingletons()
    }

    /**
     * Nulls the static instance field of both classes by reflection so their next get builds anew,
     * then empties media3's static map of download manager helpers.
     */
    private fun resetSingletons() {
        listOf(OfflineLibrary::class.java, YueRuntime::class.java).forEach { type ->
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // media3 keeps one manager helper per service class for the process; each test has its own manager.
        (DownloadService::class.java.getDeclaredField("downloadManagerHelpers").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun pump(before: (Intent) -> Unit = {}) = downloads.pump(before)

    /**
     * Polls done for up to seconds (90 by default), pumping between checks, and passes before to
     * each service intent as pump does. On timeout the message carries the library's queue, its
     * unmet requirements and its video list.
     */
    private fun until(seconds: Int = 90, before: (Intent) -> Unit = {}, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; ${OfflineLibrary.get(app).queue.value} ${OfflineLibrary.get(app).manager.notMetRequirements} videos ${OfflineLibrary.get(app).videos.value}" }
            pump(before)
            // Gives background download work real time between pumps, since the main looper is
            // only advanced inside pump.
            Thread.sleep(20)
        }
    }

    /**
     * Loads the detail of the first catalog series in category tv through the runtime's API.
     */
    private fun series(): Series = runBlocking { YueRuntime.api(app).detail(StubServer.start().catalog.series.first { it.category == "tv" }.id) }
    /**
     * Download metadata for the first playable episode of that series at auto quality, built the
     * same way each time it is called.
     */
    private fun episode(): OfflineMetadata = series().let { series ->
        val episode = series.episodes.first { it.playable }
        OfflineMetadata(series.id, episode.id, series.title, episode.title, "auto", episode.durationMs, series.coverUrl)
    }

    /**
     * Null when the library has no entry with that id, for example after removal.
     */
    private fun video(id: String) = OfflineLibrary.get(app).videos.value.firstOrNull { it.id == id }

    // Compose screens read and clicked through their semantics (the activity's and the open dialog's).
    private lateinit var activity: ComponentActivity
    /**
     * Depth-first search for the first view that is a Compose root, so its semantics can be read.
     */
    private fun root(view: View): RootForTest? = view as? RootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }
    /**
     * Collects nodes from the activity window and, while one is showing, from the latest dialog's
     * window. Merging is enabled, so a clickable row carries its children's texts on one node.
     */
    private fun nodes(): List<SemanticsNode> = listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
        .mapNotNull(::root).flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }
    /**
     * Flattens the Text semantics values of all those nodes into plain strings.
     */
    private fun texts() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }
    private fun click(label: String) {
        // last picks the final match, which prefers a dialog's node because the dialog's nodes are
        // listed after the activity's; it throws if no clickable node has the label.
        val node = nodes().last { it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text -> text.text == label } && SemanticsActions.OnClick in it.config }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        // Pumps so the click's state changes and any service intents it caused are handled before
        // the next step.
        pump()
    }

    @Test fun downloadShowPlayOfflineAndRemove() {
        val library = OfflineLibrary.get(app)
        val meta = episode()
        // Chosen in the player's download sheet: the episode's cell, then the enqueue button.
        val series = series()
        // Read by the sheet's content lambda; the sheet's close callback sets it false, which the
        // test asserts after enqueueing.
        var sheetOpen = true
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Only the sheet is composed; once sheetOpen turns false, it leaves composition.
        activity.setContent { if (sheetOpen) OfflineDownloadSheet(series, series.episodes.first { it.id == meta.episodeId }, "auto", { sheetOpen = false }, {}) }
        pump()
        click(meta.episodeTitle)
        // With one episode selected, the button label carries the count 1.
        click("开始下载 1 集")
        assertFalse(sheetOpen)
        // The library entry must hold exactly the metadata built from the series, the episode and
        // auto quality.
        assertEquals(meta, video(meta.id)!!.metadata)
        // Pumps service intents until the library reports the download complete.
        until { library.completed(meta.id) != null }
        assertEquals(Download.STATE_COMPLETED, video(meta.id)!!.state)
        assertTrue(video(meta.id)!!.bytes > 0)

        // The foreground notification: its channel, and its tap opening MainActivity on the downloads.
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("offline-downloads")
        assertEquals("离线缓存", channel.name)
        // The content PendingIntent of the service's last foreground notification is unwrapped
        // through Robolectric shadows to the Intent it was made from.
        val tap = shadowOf(shadowOf(downloads.service.get()).lastForegroundNotification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra("open_downloads", false))

        // Played offline through the cache alone, the way the player opens a cached episode.
        val player = ExoPlayer.Builder(app).setMediaSourceFactory(DefaultMediaSourceFactory(library.cacheFactory(meta.id, false))).build()
        var error: PlaybackException? = null
        player.addListener(object : Player.Listener { override fun onPlayerError(e: PlaybackException) { error = e } })
        player.setMediaItem(video(meta.id)!!.request!!.toMediaItem())
        player.prepare()
        // Stops on an error as well as on ready or ended, so a failure shows in the assertion
        // below instead of as a timeout.
        until { error != null || player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_ENDED }
        assertNull(error)
        // The clip's duration, read through the cache, must fall between 7 and 9 seconds.
        assertTrue(player.duration in 7_000..9_000)
        player.release()

        // Listed on the local page (called as YueAppContent calls it), played and removed from there.
        val store = LocalStore(app)
        // A history entry keyed cache:<id> lets the test check that deleting the download also
        // deletes that history.
        store.saveProgress("cache:${meta.id}", meta.seriesId, meta.episodeId, null, meta.displayTitle, 2_000, 8_000, false)
        var played: OfflineVideo? = null
        // The last lambda receives the OfflineVideo that was tapped for playback.
        activity.setContent { LocalScreen(YueRuntime.api(app), store, 0, {}, {}, {}, {}, { played = it }) }
        pump()
        // The full text list is the failure message, which helps diagnosis.
        assertTrue(texts().toString(), meta.title in texts() && "已下载 · 可离线观看" in texts())
        click(meta.title)
        assertEquals(meta.id, played?.id)
        // Deleting everything is confirmed by a second click, which nodes() can find in the dialog
        // window.
        click("全部删除")
        click("删除")
        until { library.videos.value.isEmpty() }
        // Cache keys for this video begin with its id and a colon; none may remain.
        assertTrue(library.cacheKeysForTest().none { it.startsWith("${meta.id}:") })
        assertTrue(store.histories().none { it.mediaKey == "cache:${meta.id}" })
        // Of the two empty-state texts, only the second is expected once the list is empty.
        assertTrue("暂无缓存" !in texts() && "还没有缓存影片" in texts())
    }

    @Test fun pauseThenResume() {
        val library = OfflineLibrary.get(app)
        val meta = episode()
        library.enqueue(meta)
        // Paused as soon as the service is asked to add it; a short clip may still finish first,
        // so the stop reason is what is checked.
        var paused = false
        // before runs for each service intent, so the first intent after the enqueue triggers the
        // pause. The wait ends once the entry's stop reason is 1.
        until(before = { if (!paused) { paused = true; library.pause(video(meta.id)!!) } }) { video(meta.id)?.stopReason == 1 }
        // STOPPED and COMPLETED are both accepted, because the clip may finish before the pause
        // applies.
        assertTrue(video(meta.id)!!.state in setOf(Download.STATE_STOPPED, Download.STATE_COMPLETED))
        library.resume(video(meta.id)!!)
        // After resume the stop reason must return to 0 and the download must complete.
        until { library.completed(meta.id)?.stopReason == 0 }
    }

    @Test fun clearAll() {
        val library = OfflineLibrary.get(app)
        val first = episode()
        // The same episode at 480p, enqueued as a second download.
        val second = first.copy(quality = "480p")
        library.enqueue(first)
        library.enqueue(second)
        until { library.completed(first.id) != null && library.completed(second.id) != null }
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { LocalScreen(YueRuntime.api(app), LocalStore(app), 0, {}, {}, {}, {}, {}) }
        pump()
        // The clear-all action is hidden until manage mode is entered.
        assertFalse("清空全部缓存" in texts())
        click("管理")
        click("清空全部缓存")
        click("清空")
        until { library.videos.value.isEmpty() }
        // No cache key at all may remain after clearing.
        assertTrue(library.cacheKeysForTest().isEmpty())
    }

    @Test fun importPlayAndRemoveLocalVideo() {
        val store = LocalStore(app)
        val uri = "content://com.android.providers.media.documents/document/video%3A42"
        var imports = 0
        var changed = 0
        var played: LocalVideo? = null
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Bumping version recomposes LocalScreen with a new value, as the app does after changing
        // the store.
        val version = androidx.compose.runtime.mutableIntStateOf(0)
        activity.setContent {
            // The lambdas count import requests, capture the played video, and count changes while
            // bumping version.
            LocalScreen(YueRuntime.api(app), store, version.intValue, { imports++ }, { played = it }, { changed++; version.intValue++ }, {}, {})
        }
        pump()
        click("本地视频")
        click("导入本地视频")
        // The import button only calls back; the picker's work is done by hand below.
        assertEquals(1, imports)
        // What the document picker's result does in YueApp.
        store.addLocal(uri, "海边.mp4", "video/mp4")
        // Bumped as the picker's result would be, so LocalScreen recomposes before the list is
        // checked.
        version.intValue++
        pump()
        assertTrue(texts().toString(), "海边.mp4" in texts())
        click("播放")
        assertEquals(uri, played?.uri)
        click("移出列表")
        click("移出")
        // Removal calls the change callback exactly once and removes the entry from the store.
        assertEquals(1, changed)
        assertTrue(store.localVideos().isEmpty())
        assertFalse("海边.mp4" in texts())
    }

    /** Branches the jobs rest on: a format that can't be cached, too little space, Wi-Fi-only waiting. */
    @Test fun unsupportedFormatNoSpaceAndWifiOnlyWaiting() {
        // A separate library whose source resolver returns an index.m3u8 URL with a video/webm
        // type and its own name argument; the entry is expected to end in state -2.
        val other = OfflineLibrary(app, { "https://media-api.example/hls/x/index.m3u8" to "video/webm" }, "offline-branches")
        val meta = episode()
        other.enqueue(meta)
        until { other.videos.value.firstOrNull()?.state == -2 }
        assertEquals("此片源暂不支持离线缓存，可继续在线播放", other.videos.value.single().message)
        // Released before the default library is created below.
        other.releaseForTest()
        // hasSpace holds for exactly 64 MiB (67_108_864 bytes) and fails one byte below it, which
        // pins the threshold.
        assertTrue(OfflinePolicy.hasSpace(64L * 1024 * 1024) && !OfflinePolicy.hasSpace(64L * 1024 * 1024 - 1))

        // On a metered network a Wi-Fi-only library waits before preparing anything.
        network(app, wifi = false)
        val library = OfflineLibrary.get(app)
        // Wi-Fi-only is already on without being set here.
        assertTrue(library.wifiOnly.value)
        library.enqueue(meta)
        // Advances the main looper three seconds so work scheduled after the enqueue has had time
        // to run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        until { video(meta.id) != null }
        assertTrue(library.queue.value.waitingForNetwork)
        // The entry waits in state -1, and since no service intent was pumped, the starter never
        // created the service.
        assertEquals(-1, video(meta.id)!!.state)
        assertFalse(downloads.started)
        // Turning off Wi-Fi-only lets the same entry proceed to completion on the metered network.
        library.setWifiOnly(false)
        until { library.completed(meta.id) != null }
    }
}

/** A validated network: Wi-Fi (unmetered) or mobile (metered). */
internal fun network(app: Application, wifi: Boolean) {
    // Sets both the legacy active NetworkInfo and the capabilities of the active network, so code
    // reading either API sees the same connection.
    val connectivity = app.getSystemService(ConnectivityManager::class.java)
    val type = if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    // NOT_METERED is added only for Wi-Fi; without it, the mobile case counts as metered.
    if (wifi) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    shadowOf(caps).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
}

/** Starts OfflineDownloadService with each intent the app sent it, as the system would; Robolectric starts none by itself. */
internal class DownloadServiceStarter(private val app: Application) {
    /**
     * Built from the first intent pumped; ServiceController drives its lifecycle from then on.
     */
    lateinit var service: ServiceController<OfflineDownloadService>
    /**
     * Raised before each start command, so start ids begin at 1.
     */
    private var startId = 0
    val started get() = ::service.isInitialized

    /** Runs the main looper and hands every intent the library sent to the download service. */
    fun pump(before: (Intent) -> Unit = {}) {
        // Runs main-looper tasks due within 100 ms first, so pending posts get to send their
        // intents.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        while (true) {
            // Robolectric records each startService call; each is taken once, in order, until none
            // are left.
            val intent = shadowOf(app).nextStartedService ?: break
            // before sees the intent before the service handles it, so a test can act at that
            // moment.
            before(intent)
            // The first intent creates the service; later ones reuse it.
            if (!started) service = Robolectric.buildService(OfflineDownloadService::class.java, intent).create()
            service.withIntent(intent).startCommand(0, ++startId)
        }
    }
}
