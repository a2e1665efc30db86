/*
 * Keeps one inline ad in a FrameLayout host that can move between containers. attach places the
 * host and starts one coroutine that waits for layout and foreground, begins a single request,
 * checks configuration and SDK readiness, then creates a GromoreInlineDriver that loads into the
 * host. enabled and active gate both the request and resume, and visible and removed are Compose
 * state. InlineAdLifetime tracks attach, request, removal and disposal.
 */
package com.galtedex.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RetainedInlineAd(
  private val activity: Activity,
  val format: AdFormat,
  private val scope: CoroutineScope,
) {
  val host: FrameLayout = FrameLayout(activity)
  var visible by mutableStateOf(false)
    private set
  var removed by mutableStateOf(false)
    private set
  var enabled by mutableStateOf(false)
  var active by mutableStateOf(false)
  private val lifetime = InlineAdLifetime()
  private var driver: GromoreInlineDriver? = null
  private var loading: Job? = null

  init {
    // Window attach and detach drive the driver's resume and pause, and resume is posted so it
    // runs after the attach pass.
    host.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(v: View) {
        v.post { resume() }
      }

      override fun onViewDetachedFromWindow(v: View) {
        pause()
      }
    })
  }

  fun attach(container: FrameLayout) {
    if (lifetime.disposed) return
    (host.parent as? ViewGroup)?.takeIf { it != container }?.removeView(host)
    if (host.parent != container) container.addView(host, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    lifetime.attach()
    resume()
    // At most one load per instance: a running job, an earlier request or removal skips it.
    if (loading?.isActive == true || lifetime.requested || removed) return
    loading = scope.launch {
      var requestAllowed = false
      // Poll for up to 60 frames until the host is laid out, attached and the app is in the foreground.
      for (attempt in 0 until 60) {
        if (!lifetime.attached || lifetime.disposed) return@launch
        // Once the host is ready, the job either begins the request or ends. It does not keep
        // polling, and 60 tries of 16 ms is about one second.
        if (host.width > 0 && host.isAttachedToWindow && AdIdentifiers.isForeground()) {
          requestAllowed = enabled && active && lifetime.beginRequest()
          if (requestAllowed) break
          return@launch
        }
        delay(16)
      }
      if (!requestAllowed) return@launch
      val configuration = AdConfiguration.resolve(activity)
      if (!configuration.supports(format)) {
        remove()
        return@launch
      }
      val ready = YueAds.ensure(activity, 6000L)
      if (!ready || !YueAds.allowed(activity) || !AdIdentifiers.isForeground()) {
        remove()
        return@launch
      }
      // Checked again because remove or dispose may have run while ensure was suspended.
      if (lifetime.disposed || lifetime.removed) return@launch
      // The driver gets a callback that sets visible and one that calls remove.
      driver = GromoreInlineDriver(
        activity,
        format,
        configuration.placement(format),
        host,
        { visible = true },
        ::remove,
      ).also { it.load() }
    }
  }

  fun detach(container: FrameLayout) {
    if (host.parent != container) return
    lifetime.detach()
    driver?.pause()
    container.removeView(host)
  }

  fun revoke() {
    // An ad that was never requested is kept, so it can still load later.
    if (lifetime.requested) remove()
  }

  fun pause() {
    driver?.pause()
  }

  fun resume() {
    if (active && enabled && lifetime.attached) driver?.resume()
  }

  fun remove() {
    lifetime.remove()
    removed = true
    visible = false
    loading?.cancel()
    driver?.destroy()
    driver = null
    (host.parent as? ViewGroup)?.removeView(host)
  }

  fun dispose() {
    if (lifetime.disposed) return
    lifetime.dispose()
    loading?.cancel()
    driver?.destroy()
    driver = null
    (host.parent as? ViewGroup)?.removeView(host)
    // Unlike remove, dispose also clears the host's children and leaves removed unchanged.
    host.removeAllViews()
  }
}
