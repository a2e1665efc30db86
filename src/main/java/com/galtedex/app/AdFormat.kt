/*
 * Ad formats, each with a display label and the configuration key from which decode reads its
 * placement identifier.
 */
package com.galtedex.app

enum class AdFormat(val label: String, val field: String) {
    SPLASH("开屏", "splashId"),
    BANNER("横幅", "bannerId"),
    FEED("信息流", "feedId"),
    DRAW("Draw 视频流", "drawId"),
    INTERSTITIAL("插屏", "interstitialId"),
    FULLSCREEN("全屏视频", "fullscreenId"),
    REWARD("激励视频", "rewardId"),
}
