package com.galtedex.app

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import stubs.server.StubServer

/** Shared set-up of the ad tests: a foreground activity, a fresh process state, the replacement server and consent. */
internal object AdsTesting {
    private val started = mutableListOf<ActivityController<ComponentActivity>>()

    /**
     * A resumed activity that the ads see as the app in the foreground; finish() ends it. Compose keeps
     * one main-thread UI dispatcher per process, made in the first test; Robolectric clears the main
     * looper between tests, stranding it, so it is made anew for this test's compositions to recompose.
     */
    fun foregroundActivity(): ComponentActivity {
        val main = AndroidUiDispatcher::class.java.getDeclaredField("Main\$delegate").apply { isAccessible = true }.get(null)
        main.javaClass.getDeclaredField("initializer").apply { isAccessible = true }
            .set(main, Class.forName("androidx.compose.ui.platform.AndroidUiDispatcher\$Companion\$Main\$2").getDeclaredField("INSTANCE").apply { isAccessible = true }.get(null))
        main.javaClass.getDeclaredField("_value").apply { isAccessible = true }
            .set(main, Class.forName("kotlin.UNINITIALIZED_VALUE").getDeclaredField("INSTANCE").apply { isAccessible = true }.get(null))
        return Robolectric.buildActivity(ComponentActivity::class.java).setup().also { started += it }.get().also(AdIdentifiers::attach)
    }

    /** Ends the test's activities, so no later test finds the app in the foreground. */
    fun finish() {
        started.forEach { it.pause().stop().destroy() }
        started.clear()
    }

    /** A fresh process state for the ads, the stand-in SDK's ABI, the replacement server (serving the ad config) and the consent. */
    fun prepare(context: Context, consent: Boolean?) {
        StubServer.start()
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        // The objects keep their state for the process; each test starts from none.
        for ((target, field) in listOf(AdConfiguration to "selected", YueAds to "ready", YueAds to "initialization")) {
            target.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(target, if (field == "ready") false else null)
        }
        if (consent != null) YueAds.decide(context, consent)
    }

    /** Runs block on the main dispatcher until it ends. */
    fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
        val job = CoroutineScope(Dispatchers.Main).async(block = block)
        until { job.isCompleted }
        @Suppress("OPT_IN_USAGE") return job.getCompleted()
    }

    /**
     * Idles the main looper (and its clock) in 10 ms steps until the condition holds, at most limitMs.
     * Each step also hands Compose the state writes made outside a composition, as Compose's own test
     * rule does: its apply-notification loop is started once per process and idles with an earlier test.
     */
    fun until(limitMs: Long = 30_000, condition: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        var waited = 0L
        while (!condition() && waited < limitMs) {
            Snapshot.sendApplyNotifications(); looper.idleFor(Duration.ofMillis(10)); Thread.sleep(2); waited += 10
        }
        return condition()
    }

    fun findByDescription(root: View, description: String): View? = ArrayList<View>()
        .also { root.findViewsWithText(it, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.firstOrNull()

    fun findByText(root: View, text: String): View? = ArrayList<View>()
        .also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()
}
