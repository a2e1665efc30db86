package com.galtedex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Disclosure text shown under the switch in AdLocationSettings, whether or not ads are enabled.
 */
internal const val AD_LOCATION_DISCLOSURE =
  "广告位置服务默认请求系统定位授权；只有系统允许后，才在前台获取位置并提供给穿山甲 GroMore 及实际参与请求的广告网络，用于地域匹配与反作弊。精确或大致位置由系统授权结果决定，可在下方关闭。不会后台持续定位，不会将坐标写入本机文件或业务操作日志；拒绝定位不影响播放。"

/** 应用在前台时按需申请系统定位授权，并按授权结果保存位置选择。 */
@Composable
internal fun AdLocationPermissionPrompt(precise: Boolean = true, onFinished: () -> Unit) {
  val context = LocalContext.current
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  val currentOnFinished by rememberUpdatedState(onFinished)
  // Phase moves from "request" to "permissions" to "done". It is saveable, so a recreated screen
  // still in "permissions" does not launch the request again; it waits for the launcher result
  // instead.
  var phase by rememberSaveable { mutableStateOf("request") }
  // Incremented on every ON_RESUME. This re-runs the LaunchedEffect that returned early while the
  // screen was not resumed.
  var resumeCount by remember { mutableIntStateOf(0) }

  // Maps the current grants to a stored choice. No coarse grant or ads not allowed gives 0;
  // precise with fine granted gives 2; otherwise 1. For example, precise=true with only coarse
  // granted stores 1. It then moves to "done".
  fun applyPermissions() {
    val coarse = AdLocation.granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
    val fine = AdLocation.granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
    // Fine alone does not count: without the coarse grant the choice is 0 even if fine is held.
    val granted = coarse && YueAds.allowed(context)
    AdLocation.choose(
      context,
      when {
        !granted -> 0
        precise && fine -> 2
        else -> 1
      }
    )
    phase = "done"
  }
  val launcher =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
      // The result map is ignored; grants are re-read through AdLocation.granted so the outcome
      // matches the stored system state.
      applyPermissions()
    }
  DisposableEffect(lifecycle) {
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME) resumeCount += 1
    }
    lifecycle.addObserver(observer)
    onDispose { lifecycle.removeObserver(observer) }
  }
  LaunchedEffect(phase, resumeCount) {
    // Permission dialogs are launched only in the foreground. Otherwise the resumeCount bump on
    // the next ON_RESUME retries this effect.
    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@LaunchedEffect
    if (phase == "request") {
      // Phase is set before launching so a re-run of this effect while the dialog is open cannot
      // launch a second request.
      phase = "permissions"
      // The dialog is launched only when ads are allowed and a needed permission is missing
      // (coarse, plus fine when precise). In every other case the choice is applied immediately.
      if (
        YueAds.allowed(context) &&
          (!AdLocation.granted(context, Manifest.permission.ACCESS_COARSE_LOCATION) ||
            precise && !AdLocation.granted(context, Manifest.permission.ACCESS_FINE_LOCATION))
      )
        launcher.launch(
          if (precise) {
            arrayOf(
              Manifest.permission.ACCESS_COARSE_LOCATION,
              Manifest.permission.ACCESS_FINE_LOCATION
            )
          } else arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
        )
      else applyPermissions()
    } else if (phase == "done") {
      AdLocation.finishFirstPrompt(context)
      AdLocation.request(context)
      currentOnFinished()
    }
  }
}

@Composable
internal fun AdLocationSettings(enabled: Boolean) {
  val context = LocalContext.current
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  // Local copy of the stored choice. It is re-read on resume and after the prompt finishes, so
  // changes made elsewhere show up.
  var choice by remember { mutableIntStateOf(AdLocation.choice(context)) }
  var showPrompt by rememberSaveable { mutableStateOf(false) }
  var precise by rememberSaveable { mutableStateOf(false) }
  var deniedHint by rememberSaveable { mutableStateOf(false) }
  var resumeCount by remember { mutableIntStateOf(0) }
  // Status text from AdLocation.status, shown as the subtitle while ads are enabled.
  val status by AdLocation.status.collectAsState()

  DisposableEffect(lifecycle) {
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME) {
        choice = AdLocation.choice(context)
        // Returning from system settings may have changed grants or the location switch, so status
        // and the cached values are refreshed here.
        AdLocation.refreshStatus(context)
        resumeCount += 1
      }
    }
    lifecycle.addObserver(observer)
    onDispose { lifecycle.removeObserver(observer) }
  }
  // Keyed on resumeCount and choice, so the grant check is recomputed after resume or a new choice
  // instead of being cached for the composition's lifetime.
  val coarseGranted =
    remember(resumeCount, choice) {
      AdLocation.granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
  val systemEnabled = remember(resumeCount, status) { AdLocation.systemEnabled(context) }
  HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp), color = softLine)
  Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    Column(Modifier.weight(1f)) {
      Text("广告位置服务", color = darkText)
      Text(
        if (enabled) status else "可选，开启广告服务后使用",
        color = mutedText,
        fontSize = 12.sp
      )
    }
    // Turning the switch on never stores a choice directly: it opens the prompt with precise=true.
    // Turning it off stores 0 at once and also marks the first prompt finished.
    Switch(
      checked = choice != 0,
      onCheckedChange = {
        if (it) {
          precise = true
          showPrompt = true
        } else {
          choice = 0
          AdLocation.choose(context, choice)
          AdLocation.finishFirstPrompt(context)
          deniedHint = false
        }
      },
      enabled = enabled,
      modifier = Modifier.semantics { contentDescription = "广告位置服务" }
    )
  }
  Text(AD_LOCATION_DISCLOSURE, color = mutedText, fontSize = 12.sp)
  if (enabled && choice != 0) {
    Row(verticalAlignment = Alignment.Top) {
      TextButton(
        onClick = {
          context.startActivity(
            Intent(
              Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.parse("package:${context.packageName}")
            )
          )
        }
      ) { Text("前往系统设置授权") }
      // Updating needs both the coarse grant and system location turned on.
      TextButton(
        onClick = { AdLocation.request(context) },
        enabled = coarseGranted && systemEnabled
      ) { Text("更新广告位置") }
    }
    if (!systemEnabled) {
      TextButton(
        onClick = { context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
      ) { Text("前往系统打开定位") }
    }
  }
  // The hint appears either when the prompt just ended with nothing granted, or when a non-zero
  // choice remains but the coarse grant was later revoked.
  if (enabled && (deniedHint || choice != 0 && !coarseGranted)) {
    Text("系统未授权定位。你可继续播放，或前往系统设置授权后再开启。", color = mutedText, fontSize = 12.sp)
    TextButton(
      onClick = {
        context.startActivity(
          Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}")
          )
        )
      }
    ) { Text("前往系统设置") }
  }
  // The prompt stays composed while showPrompt is true. onFinished hides it, re-reads the choice
  // and bumps resumeCount so coarseGranted and systemEnabled are recomputed.
  if (showPrompt) {
    AdLocationPermissionPrompt(
      precise = precise,
      onFinished = {
        showPrompt = false
        choice = AdLocation.choice(context)
        deniedHint =
          choice == 0 &&
            !AdLocation.granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        resumeCount += 1
      }
    )
  }
}
