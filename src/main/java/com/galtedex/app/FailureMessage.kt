package com.galtedex.app

import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONException

internal fun messageFor(error: Throwable?): String = when (error) {
    is ApiFailure -> when (error.code) {
        "SERVER_UNAVAILABLE" -> "服务暂时不可用，请稍后重试。"
        "RATE_LIMITED" -> "请求过于频繁，请 ${error.retryAfterSeconds ?: 60} 秒后重试。"
        "REGION_BLOCKED" -> "当前地区无法播放该内容。"
        "RIGHTS_EXPIRED" -> "该内容的播放授权已到期。"
        "SERIES_NOT_FOUND", "EPISODE_NOT_FOUND" -> "内容已下架或不存在。"
        "INVALID_CURSOR" -> "列表已更新，正在从第一页重新加载。"
        "INVALID_ARGUMENT" -> "请求参数无效，请调整后重试。"
        "MEDIA_UNAVAILABLE" -> "媒资暂时不可用，请稍后重试。"
        "PLAYBACK_TOKEN_EXPIRED", "SESSION_EXPIRED" -> "播放会话已过期，正在重新获取。"
        "API_NOT_CONFIGURED" -> "在线服务尚未配置；本地视频可以正常使用。"
        else -> "暂时无法完成，请稍后再试。"
    }
    // Network failure classes get specific plain-language guidance, and a
    // humanized message — never a raw host or device error string.
    is UnknownHostException -> "网络暂时无法连接，请检查网络后再试。"
    is SSLException -> "暂时无法建立安全连接，请检查手机时间和网络设置。"
    is SocketTimeoutException -> "网络响应较慢，请稍后继续加载。"
    is ConnectException -> "无法连接服务，请检查手机网络后重试。"
    // A denied or unreachable network surfaces as a bare SocketException; the
    // message text tells which one, so the user gets an actionable cause.
    is SocketException -> {
        // A null message becomes empty, and only the first 100 characters are searched.
        val detail = error.message.orEmpty().take(100)
        when {
            detail.contains("Permission denied", ignoreCase = true) ||
                detail.contains("EACCES", ignoreCase = true) ||
                detail.contains("EPERM", ignoreCase = true) ->
                "系统禁止小柿子联网，请在手机的应用设置中开启 WLAN 和移动数据权限。"
            detail.contains("Network is unreachable", ignoreCase = true) ||
                detail.contains("ENETUNREACH", ignoreCase = true) ->
                "手机当前网络不可用，请切换 Wi-Fi 或移动数据后重试。"
            else -> "网络连接被中断，请切换网络或检查小柿子的联网权限后重试。"
        }
    }
    is IOException -> "网络连接暂时中断，请稍后继续加载。"
    is JSONException -> "内容暂未准备好，请稍后再试。"
    // A null error means the cause is unknown, so only a generic retry prompt is shown.
    null -> "请求失败，请重试。"
    else -> "暂时无法完成，请稍后再试。"
}
