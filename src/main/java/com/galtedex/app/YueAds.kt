/*
 * Keeps the process-wide state for GroMore splash ads: consent and personalization choices stored
 * in the ads_privacy preferences, SDK initialization, and the last splash result. The consent
 * helpers read preferences on every call and combine them through PrivacyConsentPolicy. decide,
 * setPersonalized and applyStartupDefaults write those preferences and, once the SDK is ready,
 * push the change through GromoreSupport. ensure checks configuration, consent and foreground
 * state, then starts or joins a single initialization whose outcome completeInit delivers on the
 * main thread. Status texts are published as StateFlows, and recordResult persists the last result
 * so restoreResult can reload it later.
 */
package com.galtedex.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** GroMore 开屏广告、用户决策备案和展示结果的单例入口。 */
object YueAds {
    /**
     * Live progress text that report replaces; unlike the three flows below, it is never written
     * to preferences.
     */
    private val mutableStatus = MutableStateFlow("尚未请求广告")
    val status: StateFlow<String> = mutableStatus.asStateFlow()
    private val mutableResult = MutableStateFlow("尚未尝试开屏广告")
    val lastResult: StateFlow<String> = mutableResult.asStateFlow()
    private val mutableIdentifier = MutableStateFlow("OAID · 尚未读取")
    val lastIdentifier: StateFlow<String> = mutableIdentifier.asStateFlow()
    private val mutableRequest = MutableStateFlow("尚无请求配置记录")
    val lastRequest: StateFlow<String> = mutableRequest.asStateFlow()
    /**
     * Counter bumped after each consent change so collectors know to re-read preferences; only the
     * change matters, not the number.
     */
    val privacyChanges = MutableStateFlow(0)
    val contentAdsReady = MutableStateFlow(false)
    val catalogVisible = MutableStateFlow(true)
    /**
     * Set only inside completeInit on the main thread; once true, ensure returns at once and
     * privacy changes are forwarded to the SDK.
     */
    private var ready = false

    /**
     * Initialization shared by overlapping ensure calls; a completed one is replaced on the next
     * attempt.
     */
    private var initialization: CompletableDeferred<Boolean>? = null
    private val main = Handler(Looper.getMainLooper())
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("ads_privacy", Context.MODE_PRIVATE)

    fun restoreResult(context: Context) {
        val stored = prefs(context)
        mutableResult.value = stored.getString("gromore_last_splash_result", null) ?: "尚未尝试开屏广告"
        mutableIdentifier.value = stored.getString("gromore_last_identifier_status", null) ?: "OAID · 尚未读取"
        mutableRequest.value = stored.getString("gromore_last_request_config", null)
            ?: "尚无 GroMore 请求记录"
    }

    /**
     * Prefixes the message with month-day and time, snapshots the identifier summary and current
     * request configuration, then stores all three under the keys restoreResult reads.
     */
    fun recordResult(context: Context, message: String) {
        val time = SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(Date())
        mutableResult.value = "$time · $message"
        mutableIdentifier.value = AdIdentifiers.summary
        val current = AdConfiguration.getCurrent()
        mutableRequest.value = "${current.provider} App ${current.appId}\n" +
            "开屏 ${current.splashId} · ${current.environment}\n" +
            "${AdConfiguration.origin} · ${current.revision}\n个性化：${if (personalized(context)) "开启" else "关闭"}"
        prefs(context).edit()
            .putString("gromore_last_splash_result", mutableResult.value)
            .putString("gromore_last_identifier_status", mutableIdentifier.value)
            .putString("gromore_last_request_config", mutableRequest.value).apply()
    }

    val configured: Boolean
        get() = AdConfiguration.getBundled().enabled || "https://app.example/config/app-ads.json".isNotBlank()
    /**
     * The GroMore choice is passed as null when never stored, so the policy can tell no answer
     * from a refusal; the legacy flag is true only when the older value equals 2, with
     * consent_tobid_v1 taking precedence over consent_v1.
     */
    fun decision(context: Context) = PrivacyConsentPolicy.decision(
        prefs(context).let { if (it.contains("consent_gromore_v1")) it.getInt("consent_gromore_v1", 0) else null },
        prefs(context).let { it.getInt("consent_tobid_v1", it.getInt("consent_v1", 0)) == 2 },
        prefs(context).getBoolean("default_ad_services_v2", false)
    )
    fun allowed(context: Context) = decision(context) == PrivacyConsentPolicy.ENABLED
    fun personalized(context: Context) = allowed(context) &&
        prefs(context).getBoolean("personalized_gromore", PrivacyConsentPolicy.personalized(null))
    /**
     * Returns a reason code for not reading the device OAID, or null when reading is permitted;
     * checks run in order, so background wins over the other reasons.
     */
    fun deviceOaidBlock(context: Context): String? = when {
        !AdIdentifiers.isForeground() -> "background"
        decision(context) == PrivacyConsentPolicy.DISABLED -> "ads_disabled"
        !prefs(context).getBoolean("personalized_gromore", true) -> "personalization_off"
        else -> null
    }
    /**
     * Needs an explicitly stored enabled GroMore consent or the account startupDevicesV1 flag;
     * consent reached only through the startup default does not pass this check.
     */
    fun sdkOaidAllowed(context: Context) = configured && personalized(context) &&
        (prefs(context).getInt("consent_gromore_v1", 0) == PrivacyConsentPolicy.ENABLED ||
            context.getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean("startupDevicesV1", false))
    fun setPersonalized(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean("personalized_gromore", value).apply()
        // Turning personalization off also drops any identifiers already read.
        if (!value) AdIdentifiers.clear()
        if (ready) GromoreSupport.updatePrivacy(context)
    }

    /**
     * 决定结果只写入当前设备。
     *
     * 拒绝时清理广告遥测和本地识别结果，重置广告地区并结束首次询问。
     */
    fun decide(context: Context, value: Boolean) {
        prefs(context).edit().putInt("consent_gromore_v1", if (value) PrivacyConsentPolicy.ENABLED else PrivacyConsentPolicy.DISABLED).apply()
        // Bumped after the write, so observers that re-read preferences see the new value.
        privacyChanges.value += 1
        // Refusal also resets the ad region choice to 0 and marks the first region prompt as
        // finished.
        if (!value) { AdTelemetry.clear(context); AdIdentifiers.clear(); AdLocation.choose(context, 0); AdLocation.finishFirstPrompt(context) }
        if (ready) GromoreSupport.updatePrivacy(context)
    }

    fun applyStartupDefaults(context: Context) {
        if (PrivacyConsentPolicy.shouldEnableDefaults(decision(context), configured)) {
            prefs(context).edit().putBoolean("default_ad_services_v2", true).apply()
            privacyChanges.value += 1
        }
    }

    fun enableOrdinaryAds(context: Context) {
        if (!configured) return
        // Personalization is switched off and the region reset before decide bumps privacyChanges,
        // so observers see the final combination.
        setPersonalized(context, false)
        AdLocation.choose(context, 0)
        decide(context, true)
    }
    fun report(message: String) { mutableStatus.value = message }

    /**
     * Runs on the main thread, the same thread where completeInit sets ready and completes the
     * deferred.
     */
    suspend fun ensure(context: Context, waitMillis: Long = 10_000, trace: AdTelemetry.Attempt? = null): Boolean = withContext(Dispatchers.Main.immediate) {
        val app = context.applicationContext
        if (!configured || !allowed(app) || !AdIdentifiers.isForeground()) return@withContext false
        if (ready) return@withContext true

        val started = SystemClock.elapsedRealtime()
        val configuration = AdConfiguration.resolve(app)
        trace?.emit("config_loaded")
        if (!configuration.enabled) {
            report(AdConfiguration.failure ?: "广告未配置或已暂停")
            return@withContext false
        }
        // Consent and foreground state are checked again after each step, so a change while
        // configuration or identifiers were prepared stops here before the SDK is touched.
        if (!allowed(app) || !AdIdentifiers.isForeground()) return@withContext false
        AdIdentifiers.prepare(app)
        if (!allowed(app) || !AdIdentifiers.isForeground()) return@withContext false
        // Joins an initialization still in progress; otherwise creates a new deferred, which lets
        // a later call retry after a failure.
        val deferred = initialization?.takeIf { !it.isCompleted } ?: CompletableDeferred<Boolean>().also { created ->
            initialization = created
            trace?.emit("init_start")
            report("正在初始化广告服务")
            var failure = "广告服务暂不可用"
            try {
                GromoreSupport.initialize(app, configuration.appId) { code ->
                    completeInit(created, trace, code == 0, when (code) {
                        -1001 -> "广告 SDK 需要 ARM64 设备"
                        0 -> "GroMore 广告服务初始化成功"
                        else -> "GroMore 初始化失败（$code）"
                    })
                }
            } catch (_: LinkageError) {
                failure = "广告 SDK 与设备不兼容"
                completeInit(created, trace, false, failure)
            } catch (_: Exception) {
                completeInit(created, trace, false, failure)
            }
        }
        // Time spent on configuration counts against the budget: with 10000 ms allowed and 2500 ms
        // elapsed, the wait is 7500 ms; the floor of 1 ms keeps the timeout positive.
        val remaining = (waitMillis - (SystemClock.elapsedRealtime() - started)).coerceAtLeast(1)
        // On timeout only false is returned; the deferred stays pending, so the next call waits on
        // the same initialization.
        withTimeoutOrNull(remaining) { deferred.await() } ?: run {
            report("广告初始化超时")
            false
        }
    }

    private fun completeInit(
        deferred: CompletableDeferred<Boolean>,
        attempt: AdTelemetry.Attempt?,
        succeeded: Boolean,
        message: String
    ) {
        // Posting to the main looper orders completion with ensure; the isCompleted check ignores
        // a second outcome for the same attempt.
        main.post {
            if (deferred.isCompleted) return@post
            ready = succeeded
            attempt?.emit(if (succeeded) "init_success" else "init_fail", if (succeeded) 0 else -1)
            report(message)
            deferred.complete(succeeded)
        }
    }
}
