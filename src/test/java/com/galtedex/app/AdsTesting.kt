package com.galtedex.app

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** Shared set-up of the ad tests: a fresh process state, the stand-in SDK's ABI, consent and a cached ad config. */
internal object AdsTesting {
    /** The config the replacement server serves, kept as the app's cached snapshot. */
    const val CONFIG = """{"schemaVersion":4,"provider":"gromore","packageName":"com.qingsuan.calculator",
        "clientKey":"qingmu-online-v2","environment":"production","enabled":true,"revision":"test-1","ttlSeconds":600,
        "appKey":"","appId":"5460001","splashId":"889100001","interstitialId":"889100002","feedId":"889100003","rewardId":"889100004"}"""

    fun prepare(context: Context, consent: Boolean?, config: String? = CONFIG) {
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        // The objects keep their state for the process; each test starts from none.
        for ((target, field) in listOf(AdConfiguration to "selected", YueAds to "ready", YueAds to "initialization")) {
            target.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(target, if (field == "ready") false else null)
        }
        context.getSharedPreferences("ad_configuration_xiaoshizi_v1_qingmu-online-v2", 0).edit()
            .putString("snapshot", config).putLong("saved_at", System.currentTimeMillis()).commit()
        if (consent != null) YueAds.decide(context, consent)
    }

    /** Runs block on the main dispatcher until it ends. */
    fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
        val job = CoroutineScope(Dispatchers.Main).async(block = block)
        until { job.isCompleted }
        @Suppress("OPT_IN_USAGE") return job.getCompleted()
    }

    /** Idles the main looper (and its clock) in 10 ms steps until the condition holds, at most limitMs. */
    fun until(limitMs: Long = 30_000, condition: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        var waited = 0L
        while (!condition() && waited < limitMs) {
            looper.idleFor(Duration.ofMillis(10)); Thread.sleep(2); waited += 10
        }
        return condition()
    }

    fun findByDescription(root: View, description: String): View? = ArrayList<View>()
        .also { root.findViewsWithText(it, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.firstOrNull()

    fun findByText(root: View, text: String): View? = ArrayList<View>()
        .also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()
}
