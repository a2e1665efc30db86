/*
 * Receives splash driver callbacks and replays each on the handler, where it advances the
 * AdAttempt and updates shared Compose state. A load goes on to showIfReady only while still
 * LOADING, no show has been requested, the lifecycle is resumed and YueAds allows it. A
 * presentation cancels the load timeout and starts the display countdown. Failures and closes end
 * the attempt through finish with a message.
 */
package com.galtedex.app

import android.app.Activity
import android.os.Handler
import android.os.SystemClock
import android.widget.FrameLayout
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.Job

internal class SplashDriverListener(
    private val handler: Handler,
    private val attempt: AdAttempt,
    private val lifecycle: Lifecycle,
    private val activity: Activity,
    private val showRequested: MutableState<Boolean>,
    private val finished: State<() -> Unit>,
    private val ad: MutableState<SplashDriver?>,
    private val trace: AdTelemetry.Attempt,
    private val container: MutableState<FrameLayout?>,
    private val displayAllowed: State<Boolean>,
    private val loadTimeout: MutableState<Job?>,
    private val displayStartedAt: MutableLongState,
    private val countdown: MutableIntState,
    private val shown: MutableState<Boolean>
) : SplashDriver.Listener {
    override fun loaded() {
        handler.post {
            // Ignores late or duplicate loads: once the stage has left LOADING or a show was
            // already requested, nothing more happens.
            if (attempt.stage != AdAttempt.Stage.LOADING || showRequested.value) return@post
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || !YueAds.allowed(activity)) {
                finish(attempt, activity, finished, "已取消广告展示")
                return@post
            }
            YueAds.report("广告加载成功")
            val driver = ad.value
            // A null driver also counts as not ready and finishes the attempt.
            if (driver?.isReady() == true) {
                showIfReady(
                    attempt, lifecycle, activity, trace, container, displayAllowed,
                    ad, showRequested, finished
                )
            } else {
                finish(attempt, activity, finished, "广告素材尚未就绪")
            }
        }
    }

    override fun presented() {
        handler.post {
            // A repeated presented callback while already SHOWING is dropped, so the display start
            // time and countdown are not reset.
            if (attempt.stage == AdAttempt.Stage.SHOWING) return@post
            val canShow = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                displayAllowed.value
            // If attempt.show refuses, the ad is destroyed and finished runs directly, without
            // going through finish.
            if (!attempt.show(canShow)) {
                ad.value?.destroy()
                finished.value()
                return@post
            }
            loadTimeout.value?.cancel()
            displayStartedAt.longValue = SystemClock.elapsedRealtime()
            countdown.intValue = 5
            shown.value = true
            YueAds.report("广告展示成功")
            YueAds.recordResult(activity, "广告展示成功")
        }
    }

    override fun failed(code: Int, showing: Boolean) {
        handler.post {
            loadTimeout.value?.cancel()
            // Failures while showing get a prefix before the code's message; load failures use the
            // message alone.
            val phase = if (showing) "展示失败：" else ""
            finish(attempt, activity, finished, "$phase${AdFailure.message(code, null)}")
        }
    }

    override fun clicked() {
        handler.post { YueAds.report("广告被点击") }
    }

    override fun closed(skipped: Boolean) {
        handler.post {
            val reason = if (skipped) "广告已跳过" else "广告已关闭"
            finish(attempt, activity, finished, reason)
        }
    }
}
