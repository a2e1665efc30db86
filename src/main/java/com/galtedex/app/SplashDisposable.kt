/*
 * Tears down a splash ad attempt when its Compose effect is disposed, releasing the timeout job,
 * handler work, ad, views and lifecycle observer.
 */
package com.galtedex.app

import android.os.Handler
import android.widget.FrameLayout
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Job

internal class SplashDisposable(
    private val attempt: AdAttempt,
    private val trace: AdTelemetry.Attempt,
    private val handler: Handler,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val loadTimeout: MutableState<Job?>,
    private val ad: MutableState<SplashDriver?>,
    private val container: MutableState<FrameLayout?>
) : DisposableEffectResult {
    override fun dispose() {
        // The cancel trace is emitted only when attempt.finish() returns true, so an attempt that
        // already ended is not traced as cancelled.
        if (attempt.finish()) trace.emit("cancel")
        loadTimeout.value?.cancel()
        // Passing null removes every pending callback and message on this handler, including those
        // posted by SplashDriverListener.
        handler.removeCallbacksAndMessages(null)
        ad.value?.destroy()
        container.value?.removeAllViews()
        lifecycle.removeObserver(observer)
    }
}
