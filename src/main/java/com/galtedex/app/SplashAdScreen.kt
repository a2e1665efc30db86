package com.galtedex.app

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.FrameLayout
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The splash ad at start. It loads when ads are allowed, the config has a splash slot and the SDK
 * starts; it ends (onFinished) when the ad closes or is skipped, its 5-second countdown runs out,
 * the load fails or times out, or the screen leaves while the ad shows. Every end runs once.
 */
@Composable
fun SplashAdScreen(displayAllowed: Boolean = true, onFinished: () -> Unit) {
    val activity = requireNotNull(LocalActivity.current)
    val lifecycle = (activity as LifecycleOwner).lifecycle
    val finished = rememberUpdatedState(onFinished)
    val allowed = rememberUpdatedState(displayAllowed)
    val handler = remember { Handler(Looper.getMainLooper()) }
    val attempt = remember { AdAttempt() }
    val trace = remember { AdTelemetry.Attempt(activity.applicationContext, AdFormat.SPLASH) }
    val startedAt = remember { SystemClock.elapsedRealtime() }
    val showRequested = remember { mutableStateOf(false) }
    val ad = remember { mutableStateOf<SplashDriver?>(null) }
    val container = remember { mutableStateOf<FrameLayout?>(null) }
    val loadTimeout = remember { mutableStateOf<Job?>(null) }
    val displayStartedAt = remember { mutableLongStateOf(0L) }
    val countdown = remember { mutableIntStateOf(0) }
    val shown = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        val configuration = AdConfiguration.resolve(activity)
        if (!configuration.supports(AdFormat.SPLASH)) return@LaunchedEffect finish(attempt, activity, finished, "开屏广告未配置")
        val budget = SplashTiming.remaining(startedAt, SystemClock.elapsedRealtime())
        if (!YueAds.ensure(activity, budget.coerceAtLeast(1), trace)) return@LaunchedEffect finish(attempt, activity, finished, YueAds.status.value)
        val host = snapshotFlow { container.value }.filterNotNull().first()
        if (attempt.stage != AdAttempt.Stage.LOADING) return@LaunchedEffect
        val listener = SplashDriverListener(handler, attempt, lifecycle, activity, showRequested, finished, ad, trace,
            container, allowed, loadTimeout, displayStartedAt, countdown, shown)
        loadTimeout.value = scope.launch { awaitSplashTimeout(startedAt, attempt, trace, activity, finished) }
        trace.emit("request")
        try {
            ad.value = SplashDriver.create(activity, configuration, host, trace, listener).also { it.load() }
        } catch (error: RuntimeException) {
            loadTimeout.value?.cancel()
            finish(attempt, activity, finished, AdFailure.message(-1))
        }
    }
    // Counts the shown ad down from 5 seconds, then ends the splash.
    LaunchedEffect(shown.value) {
        if (!shown.value) return@LaunchedEffect
        while (countdown.intValue > 0) {
            delay(1_000)
            countdown.intValue = SplashTiming.secondsRemaining(displayStartedAt.longValue, SystemClock.elapsedRealtime(), SplashTiming.SHOW_MS)
        }
        finish(attempt, activity, finished, "广告展示完成")
    }
    DisposableEffect(lifecycle) {
        // Leaving the app while the ad shows (as a click on it does) ends the splash.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && attempt.stage == AdAttempt.Stage.SHOWING) {
                finish(attempt, activity, finished, "已离开开屏广告")
            }
        }
        lifecycle.addObserver(observer)
        SplashDisposable(attempt, trace, handler, lifecycle, observer, loadTimeout, ad, container)
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(factory = { FrameLayout(it).also { host -> container.value = host } }, modifier = Modifier.fillMaxSize())
        if (shown.value) {
            TextButton({ finish(attempt, activity, finished, "广告已跳过") }, Modifier.align(Alignment.BottomEnd).padding(16.dp)) {
                Text("跳过 ${countdown.intValue}", color = Color.White)
            }
        }
    }
}

/** Ends the splash once, with its message kept as the last splash result. */
internal fun finish(attempt: AdAttempt, activity: Activity, finished: State<() -> Unit>, message: String) {
    if (!attempt.finish()) return
    YueAds.report(message)
    YueAds.recordResult(activity, message)
    finished.value()
}

/**
 * Shows the loaded splash in its container once. A screen that is no longer resumed, a display not
 * allowed or consent withdrawn ends the splash instead.
 */
internal fun showIfReady(
    attempt: AdAttempt,
    lifecycle: Lifecycle,
    activity: Activity,
    trace: AdTelemetry.Attempt,
    container: State<FrameLayout?>,
    displayAllowed: State<Boolean>,
    ad: State<SplashDriver?>,
    showRequested: MutableState<Boolean>,
    finished: State<() -> Unit>,
) {
    val host = container.value
    val driver = ad.value
    if (attempt.stage != AdAttempt.Stage.LOADING || showRequested.value || host == null || driver?.isReady() != true) return
    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || !displayAllowed.value || !YueAds.allowed(activity)) {
        return finish(attempt, activity, finished, "已取消广告展示")
    }
    showRequested.value = true
    trace.emit("show_request")
    try {
        driver.show(host)
    } catch (error: RuntimeException) {
        finish(attempt, activity, finished, "展示失败：${AdFailure.message(-1)}")
    }
}
