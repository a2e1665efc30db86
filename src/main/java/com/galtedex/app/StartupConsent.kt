package com.galtedex.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The first-start consent. Until the user accepts, AccountManager refuses sessions
 * (PRIVACY_REQUIRED), Ops records nothing and no startup device report is sent; a refusal is stored
 * as the startup choice, so the question is not asked again (PrivacyScreen can accept later).
 */
object StartupConsent {
    /** Open while privacy is not accepted and no startup choice is stored. */
    fun needed(accounts: AccountManager) = !accounts.servicesEnabled && accounts.startupConsent.value == null

    fun accept(context: Context, accounts: AccountManager) {
        accounts.acceptPrivacy()
        accounts.ops.consent(true)
        StartupConsentSetter(accounts)(true)
        YueAds.applyStartupDefaults(context)
    }

    fun refuse(context: Context, accounts: AccountManager) {
        StartupConsentSetter(accounts)(false)
        accounts.ops.consent(false)
        YueAds.decide(context, false)
    }
}

/**
 * Shows the consent page while [StartupConsent.needed], the app's content otherwise; with consent
 * (privacy accepted and startup sync on) it runs the startup device report once per start, and it
 * joins the store's operations to the account's activity events.
 */
@Composable
fun StartupConsentHost(accounts: AccountManager?, store: LocalStore, content: @Composable () -> Unit) {
    if (accounts == null) return content()
    val context = LocalContext.current
    // Favorite, history, search and local actions become account activity events (sent only once
    // privacy is accepted: event() drops them before).
    DisposableEffect(store, accounts) {
        store.onOperation = { action, seriesId -> accounts.event(action, seriesId = seriesId) }
        onDispose { store.onOperation = null }
    }
    val startup by accounts.startupConsent.collectAsState()
    LaunchedEffect(Unit) { YueAds.restoreResult(context) }
    LaunchedEffect(startup) {
        if (startup == true && accounts.servicesEnabled) startupDeviceSync(accounts)
    }
    if (startup == null && !accounts.servicesEnabled) {
        StartupConsentScreen(
            accept = { StartupConsent.accept(context, accounts) },
            refuse = { StartupConsent.refuse(context, accounts) },
        )
    } else {
        content()
    }
}

@Composable
fun StartupConsentScreen(accept: () -> Unit, refuse: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(pageGray).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("隐私政策与用户协议", color = darkText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(ACCOUNT_PRIVACY, color = mutedText, fontSize = 13.sp, lineHeight = 20.sp)
        PrimaryAction("同意并继续", accept, Modifier.fillMaxWidth())
        TextButton(onClick = refuse) { Text("不同意", color = mutedText) }
    }
}
