/*
 * Shows the privacy disclosure and its switches in a LazyColumn. Values read straight from
 * accounts and YueAds are not observable, so each item that shows one reads a combined change
 * counter. That counter is a local version bumped after each such write, plus the ad SDK's
 * privacyChanges flow, so those items recompose and re-read their values. Startup consent is
 * collected as a state of its own and needs no counter.
 */
package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The privacy page: the disclosure, accepting it when not yet accepted, and the choices it covers
 * (startup sync, analytics, ad services and personalisation). Without accounts only ads are shown.
 */
@Composable
fun PrivacyScreen(accounts: AccountManager?, back: () -> Unit) {
    val context = LocalContext.current
    val adChanges by YueAds.privacyChanges.collectAsState()
    // Null when accounts is null. That only happens when the account items are not shown, so the
    // safe call never reaches a switch.
    val startup = accounts?.startupConsent?.collectAsState()
    // Bumped by each choice stored here that has no observable state of its own.
    val version = remember { mutableIntStateOf(0) }
    // Summing the two means a change in either source invalidates every item that reads changed.
    val changed = version.intValue + adChanges
    LazyColumn(
        Modifier.fillMaxSize().background(pageGray),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { PrivacyScreenTitle(back)(this, currentComposer, 0) }
        item { Text(ACCOUNT_PRIVACY, color = mutedText, fontSize = 13.sp, lineHeight = 20.sp) }
        if (accounts != null) {
            item {
                // The bare read subscribes this item to changed, so servicesEnabled is read again
                // after accepting.
                changed
                if (accounts.servicesEnabled) {
                    Text("已同意隐私政策", color = mutedText, fontSize = 12.sp)
                } else {
                    // Accepts the consent, then bumps version so this item swaps the button for
                    // the accepted text.
                    PrimaryAction("同意并启用云端功能", {
                        StartupConsent.accept(context, accounts)
                        version.intValue++
                    }, Modifier.fillMaxWidth())
                }
            }
            item {
                // Reads the collected startup state, so this switch follows the stored value
                // without touching version.
                PrivacySwitch("启动时同步设备标识", "每次打开应用上传 Android ID、OAID 和 IMEI", startup?.value == true) {
                    StartupConsentSetter(accounts)(it)
                }
            }
            item {
                // The bare read subscribes this item to changed, so ops.enabled is read again
                // after a consent change.
                changed
                PrivacySwitch("使用数据分析", "页面访问、播放等业务操作用于统计与改进", accounts.ops.enabled) {
                    accounts.ops.consent(it)
                    version.intValue++
                }
            }
        }
        item {
            changed
            // Unlike the other switches, this one does not bump version. It refreshes when
            // privacyChanges emits, or when another switch bumps version.
            PrivacySwitch("广告服务", "关闭后不再请求广告", YueAds.allowed(context)) { YueAds.decide(context, it) }
        }
        item {
            changed
            // Enabled only while ads are allowed, so personalisation can't be changed with ad
            // requests turned off.
            PrivacySwitch("个性化广告", "允许广告 SDK 使用 OAID 推荐广告", YueAds.personalized(context), YueAds.allowed(context)) {
                YueAds.setPersonalized(context, it)
                version.intValue++
            }
        }
    }
}

@Composable
private fun PrivacySwitch(title: String, detail: String, checked: Boolean, enabled: Boolean = true, change: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = darkText)
            Text(detail, color = mutedText, fontSize = 12.sp)
        }
        // The title doubles as the switch's content description, so screen readers name each
        // toggle.
        Switch(checked, change, Modifier.semantics { contentDescription = title }, enabled = enabled)
    }
}
