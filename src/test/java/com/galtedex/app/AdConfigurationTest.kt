package com.galtedex.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdConfigurationTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** A config that passes the identity checks turns ads on with every format's slot. */
    @Test fun acceptedConfigEnablesAds() {
        AdsTesting.prepare(context, consent = true)
        val config = AdsTesting.onMain { AdConfiguration.resolve(context) }
        assertTrue(config.enabled)
        assertEquals("5460001", config.appId)
        assertTrue(listOf(AdFormat.SPLASH, AdFormat.FEED, AdFormat.REWARD).all(config::supports))
        assertEquals(config, AdConfiguration.getCurrent())
    }

    /** A config for another client key, or one carrying an app key, is refused and never used. */
    @Test fun refusedConfigIsNotUsed() {
        for (wrong in listOf("\"clientKey\":\"other\"", "\"appKey\":\"secret\"")) {
            val bad = AdsTesting.CONFIG.replace(Regex(wrong.substringBefore(':') + ":\"[^\"]*\""), wrong).replace("test-1", "bad-1")
            AdsTesting.prepare(context, consent = true, config = bad)
            val config = AdsTesting.onMain { AdConfiguration.resolve(context) }
            assertNotEquals("bad-1", config.revision)
            // Without the replacement server the disabled bundled config applies.
            if (config.revision == "bundled") assertFalse(config.supports(AdFormat.SPLASH))
        }
    }
}
