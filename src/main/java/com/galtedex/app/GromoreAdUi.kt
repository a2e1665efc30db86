/*
 * Composable UI for ads. rememberInlineAd builds a RetainedInlineAd and, after each composition,
 * pushes gating flags into it; it also forwards activity lifecycle events to it.
 * InlineAdvertisement draws that retained ad into a FrameLayout hosted by AndroidView, with a
 * label row and a remove button. RewardAdButton and AdDiagnostics launch full-screen formats
 * through GromoreVideoAds on the composition's coroutine scope. showAdPrivacy opens a dialog whose
 * buttons start ACTION_VIEW intents for policy pages.
 */
package com.galtedex.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.FrameLayout
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun rememberInlineAd(format: AdFormat, force: Boolean = false): RetainedInlineAd {
    val activity = requireNotNull(LocalActivity.current)
    val privacyVersion by YueAds.privacyChanges.collectAsState()
    val benefitVersion by AdBenefits.changes.collectAsState()
    val contentAdsReady by YueAds.contentAdsReady.collectAsState()
    val catalogVisible by YueAds.catalogVisible.collectAsState()
    val scope = rememberCoroutineScope()
    // A new RetainedInlineAd is created whenever the activity, format, privacy version or benefit
    // version changes, and the DisposableEffect keyed on it below disposes the previous one. The
    // scope passed in lives as long as this composition.
    val inline = remember(activity, format, privacyVersion, benefitVersion) {
        RetainedInlineAd(activity, format, scope)
    }
    // paid is re-read from AdBenefits each time benefitVersion changes, and the effect below sets
    // it back to false once the benefit period ends.
    var paid by remember(benefitVersion) { mutableStateOf(AdBenefits.active(activity)) }
    LaunchedEffect(benefitVersion) {
        if (paid) {
            // Sleeps until the stored end time. coerceAtLeast(1) turns an already-past end time
            // into a 1 ms wait, so an end 5 s ago still clears paid almost at once. A new
            // benefitVersion cancels this wait and starts a fresh one.
            delay((AdBenefits.until(activity) - System.currentTimeMillis()).coerceAtLeast(1L))
            paid = false
        }
    }
    // force skips only the paid check, not configuration or consent. stateVisible also needs
    // content ads ready and the catalog visible unless force is set. Example: configured, allowed,
    // paid and force=false gives placementAllowed false, so the ad is revoked.
    val placementAllowed = YueAds.configured && YueAds.allowed(activity) && (force || !paid)
    val stateVisible = placementAllowed && (force || (contentAdsReady && catalogVisible))
    // Push the computed gating into the retained ad after every composition.
    SideEffect {
        inline.enabled = placementAllowed
        inline.active = stateVisible
        // Revoke takes precedence over pause, and pause over resume, so exactly one of the three
        // runs per composition.
        if (!placementAllowed) inline.revoke() else if (!stateVisible) inline.pause() else inline.resume()
    }
    val lifecycle = (activity as LifecycleOwner).lifecycle
    // Leaving the composition, or a change of either key, removes the observer and disposes the
    // ad, so a replaced RetainedInlineAd stops receiving lifecycle events.
    DisposableEffect(inline, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> inline.pause()
                Lifecycle.Event.ON_RESUME -> inline.resume()
                Lifecycle.Event.ON_DESTROY -> inline.dispose()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer); inline.dispose() }
    }
    return inline
}

@Composable
fun InlineAdvertisement(format: AdFormat, modifier: Modifier = Modifier, force: Boolean = false, ad: RetainedInlineAd? = null) {
    val inline = ad ?: rememberInlineAd(format, force)
    // Nothing is laid out when placement is blocked, the state is hidden or the ad was removed. A
    // supplied ad is shown with whatever flags its owner last set.
    if (!inline.enabled || !inline.active || inline.removed) return
    Column(modifier.fillMaxWidth()) {
        // The label and remove row appears only once the ad is visible, and never for banners.
        if (inline.visible && format != AdFormat.BANNER) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("广告", modifier = Modifier.weight(1f), color = mutedText, fontSize = 11.sp)
                TextButton({ inline.remove() }, contentPadding = PaddingValues(horizontal = 12.dp)) { Text("不显示") }
            }
        }
        // Before the ad is visible the host is kept at 1 dp high; once visible, DRAW gets a fixed
        // 460 dp and other formats wrap their content.
        AndroidView(
            modifier = Modifier.fillMaxWidth().then(when {
                format == AdFormat.DRAW && inline.visible -> Modifier.height(460.dp)
                !inline.visible -> Modifier.height(1.dp)
                else -> Modifier.wrapContentHeight()
            }),
            factory = { FrameLayout(it).also(inline::attach) },
            update = inline::attach,
            onRelease = inline::detach
        )
    }
}


@Composable
fun RewardAdButton() {
    val activity = requireNotNull(LocalActivity.current)
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }
    val privacyVersion by YueAds.privacyChanges.collectAsState()
    // Reset to false on every privacy version change and then recomputed by the effect below; the
    // button stays hidden until the resolved configuration supports REWARD.
    var rewardReady by remember(privacyVersion) { mutableStateOf(false) }
    LaunchedEffect(privacyVersion) {
        if (!YueAds.configured || !YueAds.allowed(activity)) { rewardReady = false; return@LaunchedEffect }
        rewardReady = AdConfiguration.resolve(activity).supports(AdFormat.REWARD)
    }
    if (!rewardReady) return
    Text("自愿观看激励视频，通过广告平台奖励校验后，暂停本应用广告 30 分钟。提前关闭或校验失败不发放奖励。", color = mutedText, fontSize = 12.sp)
    TextButton(
        enabled = !loading,
        onClick = {
            loading = true
            scope.launch {
                try {
                    // Any result other than the three listed maps to the cancelled message. The
                    // finally block re-enables the button even if show throws.
                    result = when (GromoreVideoAds.show(activity, AdFormat.REWARD, false)) {
                        VideoAdResult.REWARDED -> "已开启 30 分钟免广告"
                        VideoAdResult.CLOSED -> "本次未获得奖励"
                        VideoAdResult.FAILED -> "暂时没有可用广告，请稍后再试"
                        else -> "本次广告已取消"
                    }
                } finally {
                    loading = false
                }
            }
        }
    ) { Text(if (loading) "正在加载广告…" else "观看广告，30 分钟免广告") }
    result?.let { Text(it, color = mutedText, fontSize = 12.sp) }
}

@Composable
fun AdDiagnostics() {
    val activity = requireNotNull(LocalActivity.current)
    val scope = rememberCoroutineScope()
    var lastLoad by remember { mutableStateOf<AdFormat?>(null) }
    // Bumping reloadToken under key() at the bottom discards the previous inline composition, so
    // pressing the same format again builds a fresh ad.
    var reloadToken by remember { mutableIntStateOf(0) }
    var working by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    val events = AdTelemetry.events.collectAsState()
    val cfg = AdConfiguration.getCurrent()
    Text("GroMore 全样式联调", fontSize = 14.sp)
    Text("App ID：${cfg.appId} · ${AdConfiguration.origin}", fontSize = 12.sp)
    Text("仅已配置的样式可请求；加载成功后，还需看到 impression 回调才能确认展示。", color = mutedText, fontSize = 12.sp)
    AdFormat.entries.filter(cfg::supports).forEach { f -> Text("${f.label}：${cfg.placement(f)}", fontSize = 12.sp) }
    // SPLASH gets no button. BANNER, FEED and DRAW load inline below; every other format is shown
    // full-screen and disables all buttons through working until it returns.
    for (f in AdFormat.entries.filter { it != AdFormat.SPLASH }) {
        val enabled = !working && YueAds.allowed(activity) && cfg.supports(f)
        TextButton(
            enabled = enabled,
            onClick = {
                if (f in listOf(AdFormat.BANNER, AdFormat.FEED, AdFormat.DRAW)) {
                    lastLoad = f; reloadToken += 1
                } else {
                    working = true
                    scope.launch {
                        try {
                            val r = GromoreVideoAds.show(activity, f, false)
                            message = "${f.label}：$r"
                        } finally {
                            working = false
                        }
                    }
                }
            }
        ) { Text("${f.label} · ${if (cfg.supports(f)) "加载展示" else "未配置"}") }
    }
    // force=true skips the paid and catalog-visibility checks, so diagnostics can load ads while a
    // benefit is active.
    key(reloadToken) { lastLoad?.let { InlineAdvertisement(it, force = true) } }
    if (message.isNotEmpty()) Text(message, fontSize = 12.sp)
    // Only the last 12 telemetry events are shown, one per line.
    Text(events.value.takeLast(12).joinToString("\n"), fontSize = 10.sp)
}

fun showAdPrivacy(context: Context) {
    val message = "小柿子的广告服务由穿山甲 GroMore 7.8.1.4 聚合，以及实际参与请求的优量汇、百度、快手、Sigmob 广告网络提供。\n\n用途：展示广告、交互统计和反作弊。接入后可能处理设备型号、系统和应用版本、网络状态/IP、广告标识 OAID/GAID（可用且允许时）、广告展示/点击/错误信息。不开启通讯录、相机、麦克风、电话状态、应用列表或 Android ID 读取；位置仅在系统授权且前台使用时提供。\n\n广告服务和个性化推荐默认开启，可在设置中关闭。位置只在系统授权且前台时获取；原有手动关闭的选择继续保留。\n\nSDK/接收方：穿山甲 GroMore（北京巨量引擎网络技术有限公司）；优量汇（深圳市腾讯计算机系统有限公司）；百度广告（北京百度网讯科技有限公司）；快手广告（北京快手广告有限公司）；Sigmob（北京创致科技有限公司）。仅按聚合后台实际配置的广告网络请求。\n\n详细数据项目、保存期限及访问/更正/删除申请方式，请查看服务方隐私政策；下方入口也列出各广告网络。SDK 说明不替代小柿子完整隐私政策。"
    // The positive button opens the aggregator's policy page; the neutral button opens a second
    // dialog listing each ad network.
    AlertDialog.Builder(context).setTitle("第三方广告 SDK 说明").setMessage(message)
        .setPositiveButton("穿山甲政策") { _, _ -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.csjplatform.com/terms/gromoresdk-privacy"))) }
        .setNeutralButton("各广告网络政策") { _, _ ->
            val names = arrayOf("优量汇", "百度广告", "快手广告", "Sigmob")
            // names and urls are paired by index, so both arrays must keep the same order and
            // length.
            val urls = arrayOf(
                "https://e.qq.com/dev/help_detail.html?cid=2005&pid=5983",
                "https://union.baidu.com/bqt/#/legal/policies",
                "https://u.kuaishou.com/home/detail/1290",
                "https://www.sigmob.com/policy.html"
            )
            AlertDialog.Builder(context).setTitle("广告网络隐私政策")
                .setItems(names) { _, index -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urls[index]))) }
                .setNegativeButton("关闭", null).show()
        }
        .setNegativeButton("关闭", null).show()
}
