package com.galtedex.app

import android.app.Application
import androidx.compose.material3.Text
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The first-start consent: nothing account- or ops-related runs before it, and all of it after. */
@RunWith(RobolectricTestRunner::class)
class StartupConsentTest {
    private val server = stubServer()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val accounts = AccountManager(app, YueApi("https://app.example"))
    private val store = LocalStore(app)
    private val screen = ScreenProbe { StartupConsentHost(accounts, store) { Text("应用内容") } }

    private fun failureCode() = runBlocking { runCatching { accounts.ensure() }.exceptionOrNull() as? ApiFailure }?.code

    /** Accepting starts the session, ops recording and the startup report; store operations reach activity/events. */
    @Test fun acceptGate() {
        AdIdentifiers.attach(screen.activity)
        assertTrue(screen.shows("同意并继续") && !screen.shows("应用内容"))
        assertEquals("PRIVACY_REQUIRED", failureCode())
        val startups = server.accounts.deviceStartups.size
        screen.click("同意并继续")
        screen.until { screen.shows("应用内容") }
        assertTrue(accounts.ops.enabled)
        screen.until { server.accounts.deviceStartups.drop(startups).any { it.getString("deviceId") == accounts.deviceId } }

        store.toggleFavorite("s9", "远山剧")
        screen.until {
            runBlocking { accounts.flush() }
            server.accounts.activityEvents.values.any { it.getString("action") == "favorite_add" && it.optString("seriesId") == "s9" }
        }
        screen.until { server.accounts.opsEvents.values.any { it.getString("type") == "favorite" && it.optString("series") == "s9" } }
    }

    /** Refusing is stored: the app shows, with no session, no ops and ads declined. */
    @Test fun refuseGate() {
        screen.click("不同意")
        screen.until { screen.shows("应用内容") }
        assertEquals(false, accounts.startupConsent.value)
        assertFalse(accounts.ops.enabled || YueAds.allowed(app))
        assertEquals("PRIVACY_REQUIRED", failureCode())
    }

    /** The privacy page accepts later and withdraws analytics. */
    @Test fun privacyPage() {
        screen.click("不同意")
        val page = ScreenProbe { PrivacyScreen(accounts) {} }
        page.click("同意并启用云端功能")
        page.until { page.shows("已同意隐私政策") }
        assertTrue(accounts.servicesEnabled && accounts.ops.enabled)
        page.click("使用数据分析")
        assertFalse(accounts.ops.enabled)
    }
}
