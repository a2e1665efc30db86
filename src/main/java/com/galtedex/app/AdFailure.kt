/*
 * Maps an ad SDK error code to display text, using a generic text for unknown codes and appending
 * the code, e.g. -1003 gives 广告加载超时（-1003）.
 */
package com.galtedex.app

object AdFailure {
    fun message(code: Int, sdkMessage: String? = null): String {
        val category = when (code) {
            -1001 -> "广告 SDK 需要 ARM64 设备"
            -1003 -> "广告加载超时"
            -1004 -> "广告页面已关闭或授权已取消"
            -1005 -> "当前没有可展示的广告"
            else -> "广告暂时不可用"
        }
        return "$category（$code）"
    }
}
