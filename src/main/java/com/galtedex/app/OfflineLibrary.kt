/*
 * Runs an app-private offline video cache on media3's DownloadManager, backed by a SimpleCache
 * that never evicts. enqueue records a placeholder and persists it, waits until the network
 * requirements are met, then resolves a manifest and MIME type. DownloadHelper turns that into a
 * DownloadRequest that carries the metadata as JSON, and the request goes to
 * OfflineDownloadService. Requests point at a logical URI that networkFactory resolves to a fresh
 * manifest at fetch time. refresh merges the download index, live downloads and placeholders into
 * videos, driven by manager callbacks and a one-second poll.
 */
package com.galtedex.app

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.offline.DefaultDownloadIndex
import androidx.media3.exoplayer.offline.DefaultDownloaderFactory
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.offline.Downloader
import androidx.media3.exoplayer.scheduler.Requirements
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The default resolve asks the runtime API for playback and pairs the manifest URL with its probed
 * MIME type. namespace names the preferences file, the cache folder and the download index table,
 * where '-' becomes '_'. allowTestHttp also admits plain http manifests.
 */
class OfflineLibrary(
    private val context: Context,
    private val resolve: suspend (OfflineMetadata) -> Pair<String, String> = { meta ->
        val api = YueRuntime.api(context)
        val play = api.playback(meta.seriesId, meta.episodeId, meta.quality)
        play.manifestUrl to api.mediaMimeType(play.manifestUrl)
    },
    private val namespace: String = "offline-v1",
    private val allowTestHttp: Boolean = false,
) {
    private val gson = Gson()
    // The SupervisorJob keeps one failed preparation from cancelling the others. Main.immediate
    // runs the map updates on the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val prefs = context.getSharedPreferences(namespace, Context.MODE_PRIVATE)
    // noBackupFilesDir keeps downloaded media out of backups.
    private val folder = File(context.noBackupFilesDir, namespace).apply { mkdirs() }
    private val database = StandaloneDatabaseProvider(context)
    // media3 allows only one SimpleCache per folder at a time, so a second instance with the same
    // namespace in the process fails here. With no eviction, free space is checked through
    // OfflinePolicy.hasSpace instead.
    private val cache = SimpleCache(folder, NoOpCacheEvictor(), database)
    // This pool is shared by every downloader the manager creates.
    private val executor = Executors.newFixedThreadPool(3)
    // Holds placeholders, keyed by id, for episodes not yet in the download index. refresh drops
    // an entry once the index holds the same id.
    private val preparing = linkedMapOf<String, OfflineVideo>()
    // enqueue checks this to ignore repeat taps, and remove cancels through it.
    private val preparationJobs = linkedMapOf<String, Job>()
    private val serialPreparation = Mutex()
    // Maps an id to the elapsedRealtime of its resolution and the manifest and MIME pair. It is
    // concurrent because networkFactory reads it from loader threads.
    private val resolved = ConcurrentHashMap<String, Pair<Long, Pair<String, String>>>()
    // Holds the user-facing message from each download's last final exception. Only
    // onDownloadRemoved and resume clear it.
    private val errors = linkedMapOf<String, String>()
    private val _videos = MutableStateFlow<List<OfflineVideo>>(emptyList())
    val videos: StateFlow<List<OfflineVideo>> = _videos
    private val _wifiOnly = MutableStateFlow(prefs.getBoolean("wifiOnly", true))
    val wifiOnly: StateFlow<Boolean> = _wifiOnly
    private val _queue = MutableStateFlow(OfflineQueueState())
    val queue: StateFlow<OfflineQueueState> = _queue

    // Preparations still persisted at startup lost their coroutine when the process died. They
    // come back as failed entries so the user can retry them. This block runs before manager
    // exists, so the first refresh already sees them.
    init {
        // -2 表示准备未完成（中断或失败），等待用户重试
        prefs.getStringSet("preparing", emptySet())?.forEach { raw ->
            runCatching { gson.fromJson(raw, OfflineMetadata::class.java) }.getOrNull()?.let {
                preparing[it.id] = OfflineVideo(it, OfflinePolicy.PREPARE_FAILED, null, 0, 0f, 0, "准备已中断，请重试")
            }
        }
    }

    val manager = DownloadManager(
        context,
        DefaultDownloadIndex(database, namespace.replace('-', '_')),
    ) { request ->
        val factory = cacheFactory(request.id, true)
        object : Downloader {
            private val delegate = DefaultDownloaderFactory(factory, executor).createDownloader(request)
            override fun download(listener: Downloader.ProgressListener?) {
                // The space check runs once before the download starts and again on every progress
                // callback. Throwing from the listener aborts the download with an IOException,
                // which the manager retries and then reports. safeError maps that error to the
                // storage message.
                if (!OfflinePolicy.hasSpace(folder.usableSpace)) throw IOException("offline_storage_full")
                delegate.download { contentLength, bytesDownloaded, percentDownloaded ->
                    if (!OfflinePolicy.hasSpace(folder.usableSpace)) throw IOException("offline_storage_full")
                    listener?.onProgress(contentLength, bytesDownloaded, percentDownloaded)
                }
            }
            override fun cancel() = delegate.cancel()
            // Cache entries whose keys start with the id and a colon are deleted even if the
            // delegate's remove throws.
            override fun remove() { try { delegate.remove() } finally { cache.keys.filter { it.startsWith("${request.id}:") }.forEach(cache::removeResource) } }
        }
    }.apply {
        maxParallelDownloads = 2
        minRetryCount = 3
        // This applies the stored Wi-Fi preference before any download starts.
        requirements = this@OfflineLibrary.requirements(_wifiOnly.value)
        addListener(object : DownloadManager.Listener {
            override fun onInitialized(downloadManager: DownloadManager) = refresh()
            override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
                // This callback fires on every state change, but only a completion logs
                // cache_success.
                if (download.state == Download.STATE_COMPLETED) runCatching { gson.fromJson(String(download.request.data), OfflineMetadata::class.java) }.getOrNull()?.let { meta -> Ops.emit("cache_success", series = meta.seriesId, episode = meta.episodeId, value = meta.durationMs) }
                preparing.remove(download.request.id)
                persistPreparation()
                // A download without a final exception keeps any older message.
                finalException?.let { errors[download.request.id] = safeError(it) }
                refresh()
            }
            override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) { errors.remove(download.request.id); refresh() }
            override fun onRequirementsStateChanged(downloadManager: DownloadManager, requirements: Requirements, notMetRequirements: Int) = refresh()
            override fun onDownloadsPausedChanged(downloadManager: DownloadManager, downloadsPaused: Boolean) = refresh()
        })
    }

    private var refreshJob: Job? = null
    // This block sits after manager so that refresh can read it.
    init {
        refresh()
        scope.launch {
            while (isActive) {
                delay(1_000)
                // Polling is what updates progress percentages, because the manager reports state
                // changes, not byte progress.
                if (manager.currentDownloads.isNotEmpty() || _videos.subscriptionCount.value > 0) refresh()
            }
        }
    }

    // Example: wifi=true gives NETWORK|NETWORK_UNMETERED, and wifi=false gives NETWORK alone.
    private fun requirements(wifi: Boolean) = Requirements(Requirements.NETWORK or if (wifi) Requirements.NETWORK_UNMETERED else 0)
    fun setWifiOnly(value: Boolean) {
        prefs.edit().putBoolean("wifiOnly", value).apply()
        _wifiOnly.value = value
        // Changing the requirements makes the manager pause or resume running downloads.
        manager.requirements = requirements(value)
        refresh()
    }
    // This reads the last published snapshot, so it can lag the index by up to one refresh.
    fun completed(id: String) = videos.value.firstOrNull { it.id == id && it.complete }

    // Only metadata is stored, and duplicate JSON strings collapse in the set.
    private fun persistPreparation() = prefs.edit().putStringSet(
        "preparing",
        preparing.values.map { gson.toJson(it.metadata) }.toSet(),
    ).apply()
    // Queue state updates on every call. A list rebuild already in flight makes later calls return
    // early.
    private fun refresh() {
        _queue.value = OfflineQueueState(manager.notMetRequirements != 0, manager.downloadsPaused)
        if (refreshJob?.isActive == true) return
        refreshJob = scope.launch {
        val persisted = withContext(Dispatchers.IO) { manager.downloadIndex.getDownloads().use { c -> buildList { while (c.moveToNext()) add(c.download) } } }
        // Live downloads carry fresher progress than the index rows, so they replace them by id.
        val current = manager.currentDownloads.associateBy { it.request.id }
        val actual = persisted.mapNotNull { base ->
            val d = current[base.request.id] ?: base
            // Rows whose data does not parse as metadata are left out of the list.
            val meta = runCatching { gson.fromJson(String(d.request.data), OfflineMetadata::class.java) }.getOrNull() ?: return@mapNotNull null
            preparing.remove(d.request.id)
            // A recorded exception message wins. A failed row without one gets the generic retry
            // text.
            OfflineVideo(meta, d.state, d.request, d.bytesDownloaded, d.percentDownloaded, d.stopReason, errors[d.request.id] ?: if (d.state == Download.STATE_FAILED) "缓存失败，可重试；持续失败请删除后重新缓存" else null, d.updateTimeMs)
        }
        persistPreparation()
        // distinctBy keeps the first occurrence, so an indexed download hides a placeholder with
        // the same id.
        _videos.value = (actual + preparing.values).distinctBy { it.id }.sortedByDescending { it.updatedAt }
        }
    }

    // The URI carries only series, episode and quality, so a stored request holds no manifest URL.
    private fun logicalUri(meta: OfflineMetadata) = Uri.Builder().scheme("qingcache").authority("media").appendPath(meta.seriesId).appendPath(meta.episodeId).appendPath(meta.quality).build()

    private suspend fun resolvedMedia(meta: OfflineMetadata): Pair<String, String> {
        val now = SystemClock.elapsedRealtime()
        // Results are reused for four minutes. Example: resolved at t=1,000 ms, a call at 200,000
        // reuses it, and a call at 241,000 resolves again. Only fresh results pass the scheme
        // check, and a failure throws IllegalArgumentException.
        return resolved[meta.id]?.takeIf { now - it.first < 4 * 60_000 }?.second ?: resolve(meta).also { (manifest, _) ->
            val scheme = Uri.parse(manifest).scheme
            require(scheme == "https" || (allowTestHttp && scheme == "http")) { "Invalid offline media scheme" }
        }.also { resolved[meta.id] = now to it }
    }

    // With cross-protocol redirects disabled, an https manifest cannot redirect to http.
    // Non-logical URIs, such as segment URLs, pass through unchanged.
    private fun networkFactory(): DataSource.Factory = ResolvingDataSource.Factory(DefaultHttpDataSource.Factory().setUserAgent("Qingmu/0.8.44").setConnectTimeoutMs(15_000).setReadTimeoutMs(20_000).setAllowCrossProtocolRedirects(false)) { dataSpec ->
        if (dataSpec.uri.scheme != "qingcache") dataSpec
        else {
            val segments = dataSpec.uri.pathSegments
            if (segments.size != 3) throw IOException("Invalid offline media reference")
            // The default resolve reads only seriesId, episodeId and quality, and all three come
            // from the path.
            val metadata = OfflineMetadata(segments[0], segments[1], "", "", segments[2])
            val manifest = try {
                // The resolver callback is synchronous on a loader thread, so it blocks for the
                // suspend call.
                runBlocking(Dispatchers.IO) { resolvedMedia(metadata).first }
            } catch (error: Exception) {
                // Wrapping the error in an IOException lets media3 treat it as a load error that
                // can be retried.
                throw IOException("offline_session_unavailable", error)
            }
            dataSpec.withUri(Uri.parse(manifest))
        }
    }

    // Offline mode has no upstream and no write sink, so reads come only from the cache. Both
    // modes key entries by id and URI, so the same URL under two ids is stored twice.
    internal fun cacheFactory(id: String, online: Boolean): CacheDataSource.Factory = CacheDataSource.Factory()
        .setCache(cache)
        .setCacheKeyFactory { OfflinePolicy.cacheKey(id, it.uri.toString()) }
        .setUpstreamDataSourceFactory(if (online) networkFactory() else null)
        .apply { if (!online) setCacheWriteDataSinkFactory(null) }

    fun enqueue(metadata: OfflineMetadata) {
        // A running preparation or an existing download request makes a second enqueue do nothing.
        if (preparationJobs[metadata.id]?.isActive == true || videos.value.any { it.id == metadata.id && it.request != null }) return
        Ops.emit("cache_request", series = metadata.seriesId, episode = metadata.episodeId)
        // -1 表示正在解析准备，尚未交给下载服务
        preparing[metadata.id] = OfflineVideo(metadata, OfflinePolicy.PREPARING)
        persistPreparation()
        refresh()
        preparationJobs[metadata.id] = scope.launch {
            try {
                // Preparations run one at a time.
                serialPreparation.withLock {
                    // 下载条件（网络 / 仅 Wi-Fi）满足前不准备请求
                    while (manager.notMetRequirements != 0) delay(1_000)
                    val request = prepareRequest(metadata)
                    // The request is added before resuming, so it starts as soon as any global
                    // pause is lifted.
                    DownloadService.sendAddDownload(context, OfflineDownloadService::class.java, request, true)
                    DownloadService.sendResumeDownloads(context, OfflineDownloadService::class.java, true)
                }
            } catch (_: TimeoutCancellationException) {
                preparing[metadata.id] = OfflineVideo(metadata, OfflinePolicy.PREPARE_FAILED, null, 0, 0f, 0, "解析超时，请重试")
            } catch (error: CancellationException) {
                // The cancellation is rethrown so that remove's cancel actually stops the
                // coroutine.
                throw error
            } catch (error: Exception) {
                preparing[metadata.id] = OfflineVideo(metadata, OfflinePolicy.PREPARE_FAILED, null, 0, 0f, 0, safeError(error))
            } finally {
                // This also runs after a cancellation, once remove has dropped the placeholder.
                persistPreparation()
                refresh()
            }
        }
    }

    internal suspend fun prepareRequest(metadata: OfflineMetadata): DownloadRequest {
        if (!OfflinePolicy.hasSpace(folder.usableSpace)) throw IOException("offline_storage_full")
        val (_, mime) = resolvedMedia(metadata)
        if (mime != MimeTypes.APPLICATION_M3U8 && mime != "application/vnd.apple.mpegurl" && mime != MimeTypes.VIDEO_MP4) throw IOException("offline_format_unsupported")
        // media3 takes HLS only under its own name, APPLICATION_M3U8; the probe reports the IANA one.
        val item = MediaItem.Builder().setUri(logicalUri(metadata)).setMimeType(if (mime == "application/vnd.apple.mpegurl") MimeTypes.APPLICATION_M3U8 else mime).build()
        // Using networkFactory lets the helper resolve the logical URI.
        val helper = DownloadHelper.forMediaItem(context, item, DefaultRenderersFactory(context), networkFactory())
        try {
            return withTimeout(45_000) {
                suspendCancellableCoroutine { continuation ->
                    helper.prepare(object : DownloadHelper.Callback {
                        override fun onPrepared(helper: DownloadHelper, tracksInfoAvailable: Boolean) {
                            // The isActive guards ignore callbacks that arrive after the timeout.
                            // The request id and metadata JSON become what refresh and the
                            // listener parse back later.
                            if (continuation.isActive) continuation.resume(helper.getDownloadRequest(metadata.id, gson.toJson(metadata).toByteArray()))
                        }
                        override fun onPrepareError(helper: DownloadHelper, e: IOException) {
                            if (continuation.isActive) continuation.resumeWithException(e)
                        }
                    })
                }
            }
        } finally { helper.release() }
    }

    // A nonzero stop reason halts this one download and leaves the others running.
    fun pause(video: OfflineVideo) = DownloadService.sendSetStopReason(context, OfflineDownloadService::class.java, video.id, OfflinePolicy.USER_PAUSED, false)
    fun resume(video: OfflineVideo) {
        // A placeholder has no request, so resuming it runs preparation again.
        if (video.request == null) return enqueue(video.metadata)
        errors.remove(video.id)
        // Re-adding restarts a failed download, stop reason 0 clears a user pause, and the last
        // call lifts any global pause.
        DownloadService.sendAddDownload(context, OfflineDownloadService::class.java, video.request, true)
        DownloadService.sendSetStopReason(context, OfflineDownloadService::class.java, video.id, 0, true)
        DownloadService.sendResumeDownloads(context, OfflineDownloadService::class.java, true)
    }
    fun remove(video: OfflineVideo) {
        preparationJobs.remove(video.id)?.cancel()
        preparing.remove(video.id)
        persistPreparation()
        DownloadService.sendRemoveDownload(context, OfflineDownloadService::class.java, video.id, true)
        // The removed episode's history entry, stored under its cache-prefixed key, is deleted
        // along with the download.
        LocalStore(context).use { it.removeHistory("cache:${video.id}") }
        refresh()
    }

    internal fun releaseForTest() { scope.cancel(); manager.release(); cache.release(); database.close(); executor.shutdownNow() }
    internal fun cacheKeysForTest(): Set<String> = cache.keys

    // The checks walk up to eight causes in order, so the first match wins. Example: an
    // offline_session_unavailable IOException wrapping an ENOSPC error yields the storage message.
    private fun safeError(error: Throwable) = generateSequence(error) { it.cause }.take(8).toList().let { chain ->
        when {
            chain.any { it.message?.contains("offline_storage_full") == true || it.message?.contains("ENOSPC") == true } -> "手机存储不足，请释放空间后重试"
            chain.any { it.message?.contains("offline_format_unsupported") == true } -> "此片源暂不支持离线缓存，可继续在线播放"
            chain.any { it is DownloadHelper.LiveContentUnsupportedException } -> "直播内容不能离线缓存"
            else -> "缓存失败，请检查网络后重试；片源过期时可删除后重新缓存"
        }
    }

    companion object {
        // 进程内单例，只允许在主线程获取
        @Volatile private var instance: OfflineLibrary? = null
        fun get(context: Context): OfflineLibrary {
            check(Looper.myLooper() == Looper.getMainLooper())
            // get checks the main thread first, which serializes creation. applicationContext
            // keeps the singleton from holding an Activity.
            return instance ?: OfflineLibrary(context.applicationContext).also { instance = it }
        }
    }
}
