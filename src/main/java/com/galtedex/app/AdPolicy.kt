package com.galtedex.app

object AdPolicy {
    /** The video ad scenarios and the format each requests. */
    enum class Scenario(val format: AdFormat) {
        REWARD_VIDEO(AdFormat.REWARD),
        FULLSCREEN_VIDEO(AdFormat.FULLSCREEN),
    }
}
