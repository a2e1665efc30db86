/*
 * Exercises CastController against a DLNA renderer running on loopback: discovery, casting with a
 * resume point, play and pause, seek, volume, disconnect, and the renderer's fault codes. setUp
 * makes the active network report Wi-Fi and points the SSDP search at "lo" before building the
 * controller; tearDown closes both. Suspending controller calls are launched on
 * Dispatchers.Main.immediate, then until idles the main looper until a result or state arrives.
 * command does the same for fire-and-forget actions and waits for busy to clear. Faults are
 * injected by SOAP action name into renderer.faults.
 */
package com.galtedex.app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.renderer.DlnaRenderer

/** CastController and its DLNA client against the stand-in renderer on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CastTest {
    /**
     * The HLS URL handed to the renderer, asserted verbatim as the renderer's URI.
     */
    private val media = "https://media.example/hls/s1/e1/index.m3u8"
    private lateinit var renderer: DlnaRenderer
    private lateinit var controller: CastController

    @Before
    fun setUp() {
        // The setting that sends the SSDP search out on loopback, where the stand-in listens.
        System.setProperty("galtedex.dlna.interface", "lo")
        val context = ApplicationProvider.getApplicationContext<Context>()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Gives the active network a Wi-Fi transport before the controller is created.
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        renderer = DlnaRenderer()
        controller = CastController(context)
    }

    @After
    fun tearDown() {
        controller.close()
        renderer.close()
    }

    private val state get() = controller.state.value

    /**
     * Polls for at most 15 s of wall time. Each round advances the main looper's clock 100 ms, so
     * the controller's delays and polling run. The failure message includes the current state.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out in $state" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** The renderer as discovery reads it, without a search. */
    private fun device() = DlnaDevice.fromDescription(URL(renderer.location).readText(), renderer.location)!!

    private fun cast(startAt: Long = 0L, device: DlnaDevice = device()): Boolean {
        var result: Boolean? = null
        // Main.immediate starts connect at once on the test thread. result stays null until
        // connect returns, which is what until waits for.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            result = controller.connect(device, startAt, 1_440_000) {
                // Supplies the media: the HLS mime type, a title, an instant one hour ahead, and
                // the key that state.mediaKey later echoes.
                CastMedia(media, "application/vnd.apple.mpegurl", "第1集", Instant.now().plusSeconds(3600), "online:s1:e1")
            }
        }
        until { result != null }
        return result!!
    }

    /**
     * For actions that return at once; completion is read from busy going false.
     */
    private fun command(action: () -> Unit) {
        action()
        until { !state.busy }
    }

    @Test
    fun discoverFindsTheRenderer() {
        controller.discover()
        // scanning is already true right after discover returns, before any looper idling.
        assertTrue(state.scanning)
        until { !state.scanning }
        // Only the renderer's own entry, matched by UDN, is checked; other devices in the list are
        // ignored.
        val found = state.devices.single { it.id == renderer.udn }
        assertEquals("Stand-in TV", found.name)
        assertNull(state.error)
    }

    @Test
    fun castLoadsPlaysResumesAndShowsTheDevicePosition() {
        assertTrue(cast(startAt = 90_000))
        assertEquals(media, renderer.uri)
        assertTrue(renderer.metadata!!.contains("第1集"))
        assertEquals("PLAYING", renderer.state)
        // A position of at least 90 000 ms shows that the resume point was applied on the device.
        assertTrue(renderer.position >= 90_000)
        assertEquals(renderer.udn, state.device?.id)
        assertTrue(state.playing && state.canSeek)
        assertEquals("online:s1:e1", state.mediaKey)
        // Polling reads position, duration and volume from the TV.
        until { state.positionKnown }
        // The polled position has also reached at least the resume point.
        assertTrue(state.position >= 90_000)
        assertEquals(renderer.durationMs, state.duration)
        // 20 is the renderer's starting volume, the same value the refused change later leaves in
        // place.
        assertEquals(20, state.volume)
    }

    @Test
    fun togglePausesAndPlays() {
        cast()
        command { controller.toggle() }
        assertEquals("PAUSED_PLAYBACK", renderer.state)
        assertFalse(state.playing)
        command { controller.toggle() }
        assertEquals("PLAYING", renderer.state)
        assertTrue(state.playing)
    }

    @Test
    fun seekMovesTheDevice() {
        cast()
        command { controller.seek(600_000) }
        // The range allows up to 10 s of playback after the seek lands.
        assertTrue(renderer.position in 600_000L..610_000L)
        // The state reports the seek target exactly, not a reading from the device.
        assertEquals(600_000L, state.position)
    }

    @Test
    fun volumeSetsTheDevice() {
        cast()
        command { controller.volume(35) }
        assertEquals(35, renderer.volume)
        assertEquals(35, state.volume)
    }

    @Test
    fun disconnectStopsTheDeviceUnlessForced() {
        cast(startAt = 30_000)
        var position: Long? = null
        // disconnect returns the last position; the variable stays null until it completes.
        CoroutineScope(Dispatchers.Main.immediate).launch { position = controller.disconnect() }
        until { position != null }
        assertTrue(position!! >= 30_000)
        assertEquals("STOPPED", renderer.state)
        assertNull(state.device)
        // Forced: the session is dropped and the TV is left playing.
        cast()
        var forced: Long? = null
        CoroutineScope(Dispatchers.Main.immediate).launch { forced = controller.disconnect(force = true) }
        until { forced != null }
        // A forced disconnect sends no stop, so the renderer is still playing.
        assertEquals("PLAYING", renderer.state)
        assertNull(state.device)
    }

    @Test
    fun cancelledDisconnectKeepsTheSession() {
        cast()
        // The caller goes away while disconnect waits for polling to end.
        CoroutineScope(Dispatchers.Main.immediate).launch { controller.disconnect() }.cancel()
        // After the cancel, busy must clear, and the session and its commands must keep working.
        until { !state.busy }
        assertEquals(renderer.udn, state.device?.id)
        command { controller.volume(35) }
        assertEquals(35, renderer.volume)
    }

    @Test
    fun castFaults() {
        // Play refused (501): the loaded item is stopped and the session dropped.
        renderer.faults["Play"] = 501
        assertFalse(cast())
        assertEquals("STOPPED", renderer.state)
        assertNull(state.device)
        assertTrue(state.error!!.startsWith("投屏未成功"))
        // Resume point past the end (711): the cast goes on from the start, without seeking.
        renderer.faults.clear()
        assertTrue(cast(startAt = 2_000_000))
        assertFalse(state.canSeek)
        // Without the seek, the position starts at 0.
        assertEquals(0L, state.position)
        assertEquals("电视未接受续播定位，已从片头播放。", state.notice)
    }

    @Test
    fun commandAndPollFaults() {
        cast()
        // 711 illegal seek target: the TV does not support it.
        command { controller.seek(2_000_000) }
        assertEquals("这台电视不支持此操作。", state.error)
        // 402 invalid args: any other fault asks to retry.
        command { controller.volume(150) }
        assertEquals("电视未响应操作，请重试。", state.error)
        // The refused volume of 150 leaves the device at 20.
        assertEquals(20, renderer.volume)
        // 501 on GetPositionInfo: the position counts as unknown and the session goes on.
        renderer.faults["GetPositionInfo"] = 501
        // Waits for a poll after the fault: the volume is still read, and the position is no
        // longer seekable.
        until { state.volume == 20 && !state.canSeek }
        // One failing action makes the device neither known-position nor unreachable, so the
        // session is kept.
        assertFalse(state.positionKnown || state.unreachable)
        assertEquals(renderer.udn, state.device?.id)
    }
}
