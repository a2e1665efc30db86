/*
 * Starts the ad SDK with mediation and supplies it with a privacy controller built from YueAds
 * consent and AdIdentifiers. `initialize` first checks consent, foreground state and a non-blank
 * app id, then the ABI. It runs `TTAdSdk.init` until that succeeds once and then calls `start` on
 * every call, reporting through `done`. `updatePrivacy` pushes a fresh controller only after init
 * has succeeded.
 */
package com.galtedex.app

import android.content.Context
import android.os.Build
import com.bytedance.sdk.openadsdk.LocationProvider
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTCustomController
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig

object GromoreSupport {
    const val VERSION = "7.8.1.4"
    /**
     * This becomes true only after `TTAdSdk.init` returns true, so a failed init is tried again on
     * the next call.
     */
    private var initialized = false
    /**
     * Devices that do not list arm64-v8a are treated as unsupported.
     */
    val supportedAbi: Boolean get() = Build.SUPPORTED_ABIS.contains("arm64-v8a")

    /**
     * The getters query consent and identifier helpers each time the SDK calls them, so later
     * consent changes show through the same controller.
     */
    fun privacy(context: Context) = object : TTCustomController() {
        // Location is offered only when a snapshot exists; otherwise the SDK gets null.
        override fun getTTLocation() = AdLocation.snapshot(context)?.let { location ->
            object : LocationProvider {
                override fun getLatitude(): Double = location.latitude
                override fun getLongitude(): Double = location.longitude
            }
        }
        // Every device permission flag is false and IMEI, Android ID and MAC are null; only OAID
        // can come from AdIdentifiers.
        override fun isCanUseLocation() = false
        override fun getDevImei() = null
        override fun getDevOaid() = AdIdentifiers.snapshot(context)
        override fun getAndroidId() = null
        override fun isCanUsePhoneState() = false
        override fun isCanUseWriteExternal() = false
        override fun isCanUseAndroidId() = false
        override fun isCanUseWifiState() = false
        override fun alist() = false
        override fun getMacAddress() = null
        override fun isCanUsePermissionRecordAudio() = false
        override fun isCanUseMessage() = false
        override fun getMediationPrivacyConfig(): MediationPrivacyConfig = object : MediationPrivacyConfig() {
            override fun getCustomAppList() = emptyList<String>()
            override fun getCustomDevImeis() = emptyList<String>()
            override fun isCanUseOaid() = AdIdentifiers.vendorFallbackAllowed(context)
            // Personal ads are limited unless consent is both given and personalized;
            // `isProgrammaticRecommend` is exactly the opposite of this.
            override fun isLimitPersonalAds() = !YueAds.allowed(context) || !YueAds.personalized(context)
            override fun isProgrammaticRecommend() = YueAds.allowed(context) && YueAds.personalized(context)
        }
    }

    fun initialize(context: Context, appId: String, done: (Int) -> Unit) {
        // This throws when consent, foreground state or the app id is missing, rather than calling
        // `done`.
        check(YueAds.allowed(context) && AdIdentifiers.isForeground() && appId.isNotBlank())
        // -1001 means an unsupported ABI and -1002 a failed init; otherwise `done` gets 0 or the
        // SDK's failure code.
        if (!supportedAbi) return done(-1001)
        if (!initialized) {
            initialized = TTAdSdk.init(context.applicationContext, TTAdConfig.Builder()
                .appId(appId).appName("小柿子").debug(false).useMediation(true)
                .supportMultiProcess(false).customController(privacy(context.applicationContext)).build())
            if (!initialized) return done(-1002)
        }
        TTAdSdk.start(object : TTAdSdk.Callback {
            override fun success() = done(0)
            override fun fail(code: Int, message: String?) = done(code)
        })
    }

    fun updatePrivacy(context: Context) {
        // This does nothing before a successful init, and any SDK error is swallowed.
        if (initialized) runCatching { TTAdSdk.getMediationManager()?.updatePrivacyConfig(privacy(context.applicationContext)) }
    }
}
