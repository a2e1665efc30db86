/*
 * Runs offline downloads as a foreground service on Media3's DownloadService, driving the
 * DownloadManager from OfflineLibrary. The progress notification is built on the offline-downloads
 * channel and opens MainActivity when tapped. No Scheduler is supplied.
 */
package com.galtedex.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Scheduler

@UnstableApi
class OfflineDownloadService : DownloadService(
    NOTIFICATION_ID,
    DownloadService.DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
    CHANNEL_ID,
    R.string.download_channel,
    0
) {
    /**
     * Lazy so the helper is created on first use, once the service has its Context.
     */
    private val helper by lazy { DownloadNotificationHelper(this, CHANNEL_ID) }

    override fun getDownloadManager(): DownloadManager = OfflineLibrary.get(this).manager

    override fun getScheduler(): Scheduler? = null

    override fun onTimeout(startId: Int, fgsType: Int) {
        // A null id applies SYSTEM_PAUSED to every download before the manager pauses and the
        // service stops.
        downloadManager.setStopReason(null, OfflinePolicy.SYSTEM_PAUSED)
        downloadManager.pauseDownloads()
        stopSelf()
    }

    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int
    ): Notification {
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_downloads", true)
        }
        // FLAG_UPDATE_CURRENT refreshes the extras on an existing PendingIntent with this request
        // code.
        val pendingIntent = PendingIntent.getActivity(
            this,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        return helper.buildProgressNotification(
            this,
            android.R.drawable.stat_sys_download,
            pendingIntent,
            "小柿子 · 点击查看本地缓存",
            downloads,
            notMetRequirements
        )
    }

    private companion object {
        const val CHANNEL_ID = "offline-downloads"
        const val NOTIFICATION_ID = 2401
    }
}
