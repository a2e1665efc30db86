/*
 * Runs a DLNA casting session from the phone to a TV and publishes its progress as a StateFlow of
 * CastState. discover scans a Wi-Fi or Ethernet network for devices. connect stops any previous
 * item, then loads and plays the new media, waits for the TV to report a play state, applies a
 * resume seek and starts a loop that mirrors status, position, duration and volume every two
 * seconds. connect, the polling body, playback commands, disconnect and close make their TV calls
 * under one Mutex, and the busy flag turns away a second connect, command or disconnect while one
 * is running. Client, network, link expiry and seek flag live from a successful connect until
 * disconnect, and close freezes the state and stops the TV on a best-effort basis.
 */
package com.galtedex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CastController(context: Context) {
    /**
     * Holds the application context rather than the one passed in.
     */
    private val context = context.applicationContext
    private val connectivity =
        context.getSystemService(ConnectivityManager::class.java)
    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(CastState())
    val state = mutable.asStateFlow()
    private var scanJob: Job? = null
    private var pollJob: Job? = null
    private var client: DlnaClient? = null
    /**
     * Network of the live session; connect reuses it while a device is set instead of choosing
     * again.
     */
    private var network: Network? = null
    /**
     * Set once by close; after that change drops every update, so the published state stays
     * frozen.
     */
    private var closed = false
    /**
     * Expiry of the current media link; poll posts a notice on every pass once it is past.
     */
    private var expiresAt: Instant? = null
    // Whether the TV took the session's resume seek; an unknown position disables seeking only
    // until the next poll reads one.
    private var seekAccepted = false

    /**
     * Every state write goes through here, so nothing is published after close.
     */
    private fun change(update: (CastState) -> CastState) {
        if (closed) return
        mutable.update(update)
    }

    /**
     * First network with Wi-Fi or Ethernet transport, or null; discover turns null into an error
     * and connect into an IOException.
     */
    private fun wifi() = connectivity.allNetworks.firstOrNull {
        val capabilities = connectivity.getNetworkCapabilities(it)
        capabilities?.run {
            hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } == true
    }

    /**
     * Sockets come from the chosen network's factory, so DLNA traffic stays on that network even
     * when another one is the default.
     */
    private fun http(network: Network) = DlnaHttp {
        network.socketFactory.createSocket()
    }

    fun discover() {
        // No scan starts during another scan or while connect, a command or disconnect holds busy.
        if (mutable.value.scanning || mutable.value.busy) return
        val network = wifi()
        if (network == null) {
            change { it.copy(error = "请先将手机与电视连接到同一个 Wi-Fi。") }
            return
        }
        // Clears the old list so only devices answering this scan are shown.
        change { it.copy(scanning = true, devices = emptyList(), error = null) }
        scanJob = scope.launch {
            val lock = context.getSystemService(WifiManager::class.java)
                .createMulticastLock("galtedex-dlna")
            // Without reference counting, the single release in finally fully frees the multicast
            // lock.
            lock.setReferenceCounted(false)
            try {
                lock.acquire()
                withContext(Dispatchers.IO) {
                    // Devices are merged in as they answer; distinctBy on id keeps the first entry
                    // when a device answers twice.
                    discoverDevices(http(network)) { device ->
                        change {
                            it.copy(devices = (it.devices + device).distinctBy { d -> d.id })
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that stopDiscovery's cancel is not reported as a failed search.
                throw e
            } catch (e: Exception) {
                change { it.copy(error = "搜索未完成，请检查 Wi-Fi 和电视的投屏开关后重试。") }
            } finally {
                // Runs on success, failure and cancellation, so the lock is freed and scanning is
                // cleared in every case.
                if (lock.isHeld) lock.release()
                change { it.copy(scanning = false) }
            }
        }
    }

    fun stopDiscovery() {
        scanJob?.cancel()
    }

    /**
     * Returns true once the TV plays or pauses the new item, false on failure. media is only
     * invoked inside the lock, after scan and poll have ended, and onConnected runs between load
     * and play.
     */
    suspend fun connect(
        device: DlnaDevice,
        startAt: Long,
        duration: Long,
        onConnected: () -> Unit = {},
        media: suspend () -> CastMedia,
    ): Boolean {
        if (mutable.value.busy || closed) return false
        // Snapshot used to restore the old session if the switch fails before anything reaches the
        // TV.
        val previous = mutable.value
        change { it.copy(busy = true, selectedName = device.name, error = null, notice = null) }
        // touched means a load may have reached the TV and replaced means the old item was
        // stopped; together they pick the recovery path in the catch.
        var touched = false
        var replaced = false
        var nextClient: DlnaClient? = null
        try {
            // Both jobs must have finished before the lock is taken, so polling cannot query the
            // TV in the middle of the switch.
            scanJob?.cancelAndJoin()
            pollJob?.cancelAndJoin()
            mutex.withLock {
                // The session network is reused only while a device is connected; if there is no
                // network at all, an IOException enters the failure path.
                val cached = network?.takeIf { mutable.value.device != null }
                val selected = cached ?: wifi() ?: throw IOException()
                val dlna = DlnaClient(http(selected))
                nextClient = dlna
                val prepared = media()
                // The media link must stay valid for a while after the TV starts loading it.
                require(prepared.expiresAt.isAfter(Instant.now().plusSeconds(30)))
                var seekable = true
                withContext(Dispatchers.IO) {
                    // The old item is stopped through the new client first; replaced records that
                    // the old session is gone even if the load then fails.
                    mutable.value.device?.let {
                        dlna.stop(it)
                        replaced = true
                    }
                    // Set before load, so a load that fails partway still counts as possibly
                    // having reached the TV.
                    touched = true
                    dlna.load(device, prepared.url, prepared.title, prepared.mime)
                }
                onConnected()
                withContext(Dispatchers.IO) { dlna.play(device) }
                var attempts = 0
                var playing = false
                var accepted = false
                // Up to 10 checks 700 ms apart, about 7 seconds; PLAYING or PAUSED_PLAYBACK ends
                // the wait, and any other state keeps waiting.
                while (!accepted && attempts < 10) {
                    delay(700)
                    playing = when (withContext(Dispatchers.IO) { dlna.status(device) }) {
                        "PLAYING" -> true.also { accepted = true }
                        "PAUSED_PLAYBACK" -> false.also { accepted = true }
                        else -> false
                    }
                    attempts++
                }
                // No accepted state in time counts as failure; since touched is true, the catch
                // tries to stop the item.
                if (!accepted) throw DlnaFailure()
                // A rejected resume seek is not fatal: play continues from the start with seeking
                // off and a notice; startAt 0 skips the seek and keeps seekable true.
                if (startAt > 0) try {
                    withContext(Dispatchers.IO) { dlna.seek(device, startAt) }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    seekable = false
                }
                // Session fields change only after the TV accepted the item, so an earlier failure
                // keeps the previous ones.
                network = selected
                client = dlna
                expiresAt = prepared.expiresAt
                seekAccepted = seekable
                // positionKnown stays false until a poll reads a real position; position shows
                // startAt only if the seek was taken, otherwise 0.
                change {
                    it.copy(
                        busy = false,
                        selectedName = null,
                        device = device,
                        playing = playing,
                        position = if (seekable) startAt else 0,
                        duration = duration,
                        volume = null,
                        canSeek = seekable,
                        positionKnown = false,
                        notice = if (seekable) null else "电视未接受续播定位，已从片头播放。",
                        unreachable = false,
                        mediaKey = prepared.mediaKey,
                    )
                }
                // The old loop was cancelled and joined above, so this one is the only poller.
                poll()
                return true
            }
        } catch (e: Exception) {
            // Nothing reached the TV and the old item still plays, so the earlier state comes back
            // with an error and polling of it resumes.
            if (previous.device != null && !touched && !replaced) {
                change {
                    previous.copy(
                        busy = false,
                        selectedName = null,
                        error = "切换未完成，电视仍保留上一集。请重试选集，或结束投屏后在手机播放。",
                    )
                }
                if (!closed) poll()
                if (e is CancellationException) throw e
                return false
            }
            // released means the TV holds no new item: either nothing was sent or the stop below
            // succeeded.
            var released = !touched
            // The TV already received the new item; try to stop it so the session can be dropped.
            if (touched && nextClient != null) {
                // NonCancellable lets the stop run even when connect is failing because its caller
                // was cancelled.
                withContext(NonCancellable + Dispatchers.IO) {
                    try {
                        nextClient?.stop(device)
                        released = true
                    } catch (_: Exception) {
                    }
                }
            }
            // After a failed stop the TV may still play the new item, so client and network are
            // kept for poll and disconnect to reach it.
            if (!released) {
                client = nextClient
                network = network ?: wifi()
            }
            // An unreleased session keeps the new device and is marked unreachable; a released one
            // drops the device entirely.
            change {
                it.copy(
                    busy = false,
                    selectedName = null,
                    device = if (released) null else device,
                    error = if (!released) {
                        "电视响应中断，请在电视上停止播放后断开。"
                    } else {
                        "投屏未成功。请确认电视已开启 DLNA，且支持此视频格式和 HTTPS 播放。"
                    },
                    unreachable = !released,
                )
            }
            // Cancellation is rethrown only after the state has been settled.
            if (e is CancellationException) throw e
            return false
        }
    }

    /**
     * Replaces any running loop; the loop ends when it is cancelled or the device becomes null.
     */
    private fun poll() {
        pollJob?.cancel()
        pollJob = scope.launch {
            var failures = 0
            var primed = false
            while (isActive && mutable.value.device != null) {
                try {
                    mutex.withLock {
                        // Leaves only the lock body; the loop then waits 2 seconds and checks the
                        // device again.
                        val current = mutable.value.device ?: return@withLock
                        val dlna = client ?: return@withLock
                        if (expiresAt?.isBefore(Instant.now()) == true) {
                            change {
                                it.copy(notice = "投屏凭证已到期。若电视停止播放，请切回手机后重新投屏。")
                            }
                        }
                        val status = withContext(Dispatchers.IO) { dlna.status(current) }
                        val time = try {
                            withContext(Dispatchers.IO) { dlna.progress(current) }
                        } catch (e: DlnaFailure) {
                            // 401 or 501 from the progress query leave the position unknown
                            // instead of failing the poll; any other code counts as a failure.
                            if (e.code in setOf(401, 501)) null else throw e
                        }
                        // After the first pass the last known volume carries over; a failed first
                        // read leaves it null.
                        var level: Int? = mutable.value.volume
                        // The volume is read from the TV only once per polling session.
                        if (!primed) {
                            primed = true
                            level = try {
                                withContext(Dispatchers.IO) { dlna.volume(current) }
                            } catch (e: CancellationException) {
                                throw e
                            } catch (_: Exception) {
                                null
                            }
                        }
                        // A full successful pass resets the failure count, and the update below
                        // clears any error raised by the unreachable path.
                        failures = 0
                        val playState = status == "PLAYING"
                        // canSeek needs both the accepted resume seek and a known position on this
                        // pass; position and duration keep old values when the TV reports none or
                        // zero.
                        change { state ->
                            state.copy(
                                playing = playState,
                                position = time?.takeIf { it.known }?.position
                                    ?: state.position,
                                duration = time?.duration?.takeIf { it > 0 } ?: state.duration,
                                volume = level,
                                error = if (state.unreachable) null else state.error,
                                unreachable = false,
                                canSeek = seekAccepted && time?.known == true,
                                positionKnown = time?.known == true,
                            )
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // Three failures in a row mark the session unreachable, but the loop keeps
                    // trying.
                    failures++
                    if (failures >= 3) {
                        change {
                            it.copy(
                                error = "与电视的连接中断，正在尝试恢复。电视可能仍在播放。",
                                unreachable = true,
                            )
                        }
                    }
                }
                // The wait follows every pass, successful or not.
                delay(2_000)
            }
        }
    }

    /**
     * Runs action under the lock with the current device and client. busy is set before launch so
     * a second tap is ignored; codes 401, 710 and 711 give an unsupported-operation error, and any
     * other failure a generic retry message.
     */
    private fun command(action: suspend (DlnaClient, DlnaDevice) -> Unit) {
        if (mutable.value.busy || mutable.value.device == null) return
        change { it.copy(busy = true, error = null) }
        scope.launch {
            try {
                mutex.withLock {
                    // If the device went away before the lock was taken, the action is skipped.
                    mutable.value.device?.let { action(requireNotNull(client), it) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                change {
                    it.copy(
                        error = if (
                            e is DlnaFailure &&
                            e.code in setOf(401, 710, 711)
                        ) {
                            "这台电视不支持此操作。"
                        } else {
                            "电视未响应操作，请重试。"
                        },
                    )
                }
            } finally {
                // Clears busy after success, failure or cancellation.
                change { it.copy(busy = false) }
            }
        }
    }

    /**
     * The next state comes from the published flag and is written only after the TV call succeeds.
     */
    fun toggle() = command { dlna, device ->
        val next = !mutable.value.playing
        withContext(Dispatchers.IO) {
            if (next) dlna.play(device) else dlna.pause(device)
        }
        change { it.copy(playing = next) }
    }

    /**
     * The new position shows at once; the next poll replaces it with what the TV reports.
     */
    fun seek(position: Long) = command { dlna, device ->
        withContext(Dispatchers.IO) { dlna.seek(device, position) }
        change { it.copy(position = position) }
    }

    fun volume(value: Int) = command { dlna, device ->
        withContext(Dispatchers.IO) { dlna.setVolume(device, value) }
        change { it.copy(volume = value) }
    }

    /**
     * Returns the position to resume from, or null when busy or when stopping could not be
     * confirmed. force skips all TV calls and simply drops the session.
     */
    suspend fun disconnect(force: Boolean = false): Long? {
        if (mutable.value.busy) return null
        change { it.copy(busy = true) }
        var finalPosition = 0L
        try {
            // Polling must end before the lock so it cannot query the TV during stop.
            pollJob?.cancelAndJoin()
            mutex.withLock {
                val current = mutable.value.device
                var position = mutable.value.position
                if (current != null && !force) {
                    withContext(Dispatchers.IO) {
                        val dlna = requireNotNull(client)
                        // An unknown or failed progress read falls back to the last published
                        // position; only a failed stop aborts.
                        runCatching { dlna.progress(current) }.getOrNull()
                            ?.takeIf { it.known }
                            ?.let { position = it.position }
                        dlna.stop(current)
                    }
                }
                finalPosition = position
                // Resets everything except the device list.
                change { CastState(devices = it.devices) }
                client = null
                network = null
                expiresAt = null
            }
        } catch (e: CancellationException) {
            // A cancelled caller leaves the session usable: controls free again, polling back on.
            change { it.copy(busy = false) }
            if (mutable.value.device != null) poll()
            throw e
        } catch (_: Exception) {
            change {
                it.copy(
                    busy = false,
                    error = "无法确认电视已停止。请重试，或先在电视上停止播放后选择「仅断开连接」。",
                    unreachable = true,
                )
            }
            // The device is still set, so polling resumes to keep tracking the TV.
            poll()
            return null
        }
        return finalPosition
    }

    /**
     * A second call does nothing. closed is set first, so updates from the cancelled jobs are
     * dropped; the stop is best-effort and its errors are ignored.
     */
    fun close() {
        if (closed) return
        closed = true
        scanJob?.cancel()
        pollJob?.cancel()
        scope.launch {
            try {
                mutex.withLock {
                    val current = mutable.value.device
                    if (current != null) {
                        withContext(Dispatchers.IO) { runCatching { client?.stop(current) } }
                    }
                }
            } finally {
                // Cancelling from inside its own coroutine ends the scope only after the stop
                // attempt.
                scope.cancel()
            }
        }
    }
}
