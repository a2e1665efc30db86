/*
 * Checks how AdConfiguration.resolve chooses the ad config. When the test server answers, its
 * config is accepted. When the server is down, a saved snapshot that fails the identity checks is
 * refused, and the bundled default applies. AdsTesting.prepare clears the objects' process-wide
 * state before each resolve, and resolve runs on the main dispatcher through AdsTesting.onMain.
 */
package com.galtedex.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdConfigurationTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** The config from the replacement server passes the identity checks and turns ads on with every format's slot. */
    @Test fun acceptedConfigEnablesAds() {
        AdsTesting.prepare(context, consent = true)
        val config = AdsTesting.onMain { AdConfiguration.resolve(context) }
        assertEquals("服务端配置", AdConfiguration.origin)
        assertEquals("5460001", config.appId)
        assertTrue(listOf(AdFormat.SPLASH, AdFormat.FEED, AdFormat.REWARD).all(config::supports))
        // getCurrent must return the very config that resolve chose.
        assertEquals(config, AdConfiguration.getCurrent())
    }

    /** Without the server, a kept config for another client key, or one carrying an app key, is refused: ads stay off. */
    @Test fun refusedConfigIsNotUsed() {
        // Two rejected cases: a different client key with an empty app key, and the expected
        // client key carrying a non-empty app key.
        for (wrong in listOf("other" to "", "qingmu-online-v2" to "secret")) {
            AdsTesting.prepare(context, consent = true)
            // Stopped after prepare has started it, so resolve can only fall back to the saved
            // snapshot.
            StubServer.stop()
            val kept = """{"schemaVersion":4,"provider":"gromore","packageName":"com.qingsuan.calculator","clientKey":"${wrong.first}",
                "environment":"production","enabled":true,"revision":"kept-1","ttlSeconds":600,"appKey":"${wrong.second}","appId":"5460001","splashId":"889100001"}"""
            // saved_at is set to now, well within the snapshot's 600 s ttlSeconds, so its age is
            // not what rejects it.
            context.getSharedPreferences("ad_configuration_xiaoshizi_v1_qingmu-online-v2", 0).edit()
                .putString("snapshot", kept).putLong("saved_at", System.currentTimeMillis()).commit()
            val config = AdsTesting.onMain { AdConfiguration.resolve(context) }
            // Revision "bundled" shows the fallback was used; a SPLASH format without support
            // means ads stay off.
            assertEquals("bundled", config.revision)
            assertFalse(config.supports(AdFormat.SPLASH))
        }
    }
}
