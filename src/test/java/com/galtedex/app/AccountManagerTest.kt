/*
 * Robolectric tests that drive AccountManager against StubServer and then read the server's
 * recorded tokens, users, history, events and reports to check what each call actually sent.
 * Several tests build a second AccountManager over the same application preferences to check what
 * survives a restart. Nearly every test calls acceptPrivacy first, because sessions are refused
 * before it.
 */
package com.galtedex.app

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer

/** AccountManager (and the ops recorder it owns) against the stand-in server, built as YueRuntime builds it. */
@RunWith(RobolectricTestRunner::class)
class AccountManagerTest {
    private val server = StubServer.start()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val api = YueApi("https://app.example")
    private val accounts = AccountManager(app, api)
    /**
     * An eight-character UUID prefix keeps each test's registered username distinct.
     */
    private val name = "u" + UUID.randomUUID().toString().take(8)

    private suspend fun eventually(check: suspend () -> Boolean) {
        // Polls up to 100 times with a 100 ms pause after each failed check, giving a condition
        // roughly 10 s before the test fails.
        repeat(100) { if (check()) return; delay(100) }
        throw AssertionError("condition not met in 10 s")
    }

    /**
     * If the block returns normally, the AssertionError thrown inside is not an ApiFailure, so it
     * escapes the catch and fails the test.
     */
    private suspend fun failure(block: suspend () -> Unit): ApiFailure =
        try { block(); throw AssertionError("expected an ApiFailure") } catch (e: ApiFailure) { e }

    /** No session before privacy consent; then a guest, stored sealed and reused after a restart. */
    @Test fun guestSession() = runBlocking {
        // Order matters: ensure must fail with PRIVACY_REQUIRED before acceptPrivacy and succeed
        // after it.
        assertEquals("PRIVACY_REQUIRED", failure { accounts.ensure() }.code)
        accounts.acceptPrivacy()
        val token = accounts.ensure()
        assertNull(server.accounts.tokens.getValue(token).user)
        assertFalse(accounts.state.value.loggedIn)
        // The stored guest entry must not contain the raw token text, which shows it is written
        // sealed.
        assertFalse(app.getSharedPreferences("account", Context.MODE_PRIVATE).getString("guest", null)!!.contains(token))
        // A new manager over the same preferences returns the same token, so a guest session
        // survives a restart.
        assertEquals(token, AccountManager(app, YueApi("https://app.example")).ensure())
    }

    /** Register, logout back to a guest, login again; a stored member without a username fills it from `me`. */
    @Test fun registerLoginLogoutMe() = runBlocking {
        accounts.acceptPrivacy()
        accounts.authenticate(name, "secret12", register = true)
        val user = server.accounts.users.getValue(name)
        assertEquals(AccountState(user.id, name, true), accounts.state.value)
        val member = accounts.token!!
        accounts.logout()
        assertFalse(member in server.accounts.tokens)
        // After logout the manager holds a different token, and the server maps that token to no
        // user, so it is a guest.
        assertNull(server.accounts.tokens.getValue(accounts.token!!).user)
        accounts.authenticate(name, "secret12", register = false)
        assertEquals(user.id, accounts.state.value.userId)

        val prefs = app.getSharedPreferences("account", Context.MODE_PRIVATE)
        val stored = JSONObject(accounts.vault.decrypt(prefs.getString("member", null)!!))
        // Blanking the username and resealing the record through the same vault yields a member
        // entry without a username, which refreshLegacyProfile must fill from the server.
        stored.getJSONObject("user").put("username", JSONObject.NULL)
        prefs.edit().putString("member", accounts.vault.encrypt(stored.toString())).commit()
        val restarted = AccountManager(app, YueApi("https://app.example"))
        restarted.refreshLegacyProfile()
        assertEquals(AccountState(user.id, name, true), restarted.state.value)
    }

    /** A playback heartbeat from the outbox moves the cloud history row the server keeps for that viewing. */
    @Test fun playbackHeartbeatAndCloudHistory() = runBlocking {
        accounts.acceptPrivacy()
        accounts.authenticate(name, "secret12", register = true)
        val series = server.catalog.series.first { it.category == "anime" }
        val episode = series.episodes.first().id
        val session = api.playback(series.id, episode)
        accounts.playback(session.viewingId!!, 1, 4_000, 5_000, 8_000, false, session.ownerToken, System.currentTimeMillis())
        // The heartbeat waits in the outbox until flush sends it, so each poll flushes before
        // checking that the user's single cloud row has reached 5_000.
        eventually { accounts.flush(); server.accounts.history[accounts.state.value.userId]?.values?.single()?.positionMs == 5_000L }
        assertEquals(listOf(History("online:${series.id}:$episode", series.id, episode, null, series.title, 5_000, 8_000, false, series.coverUrl)),
            accounts.cloudHistory())
    }

    /** Events queue under the session that raised them and reach the server on flush (detail cut to 200). */
    @Test fun eventOutbox() = runBlocking {
        accounts.acceptPrivacy()
        // Events are matched by the owner of this session's token, which keeps them apart from
        // events other sessions left on the server.
        val owner = server.accounts.tokens.getValue(accounts.ensure()).owner
        // The 300-character detail is what the server-side length check below must see cut to 200.
        accounts.event("login_open", screen = "account", detail = "x".repeat(300))
        eventually { accounts.flush(); server.accounts.activityEvents.values.any { it.getString("owner") == owner && it.getString("action") == "login_open" } }
        val sent = server.accounts.activityEvents.values.first { it.getString("owner") == owner && it.getString("action") == "login_open" }
        assertEquals(listOf("account", 200), listOf(sent.getString("screen"), sent.getString("detail").length))
    }

    @Test fun deviceIdentifiers() = runBlocking {
        accounts.acceptPrivacy()
        accounts.authenticate(name, "secret12", register = true)
        accounts.syncDeviceIdentifiers()
        val saved = server.accounts.deviceIdentifiers.getValue(accounts.state.value.userId!!).getValue(accounts.deviceId)
        // The server's copy must match a fresh AccountDeviceReport.read(app) as JSON text.
        assertEquals(AccountDeviceReport.read(app).toString(), saved.toString())
    }

    /** The startup report needs the startup consent and a foreground activity. */
    @Test fun startupReport() = runBlocking {
        accounts.acceptPrivacy()
        accounts.setStartupConsent(true)
        val before = server.accounts.deviceStartups.size
        accounts.reportStartup()
        // With no activity attached, reportStartup sends nothing, so the count stays the same.
        assertEquals(before, server.accounts.deviceStartups.size)
        // A built and set-up activity attached to AdIdentifiers provides the foreground activity
        // the report needs.
        AdIdentifiers.attach(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        accounts.reportStartup()
        val report = server.accounts.deviceStartups.last()
        // The report must carry this device's id, consent version 1 and the owner of the current
        // token.
        assertEquals(listOf(accounts.deviceId, 1, server.accounts.tokens.getValue(accounts.token!!).owner),
            listOf(report.getString("deviceId"), report.getInt("consentVersion"), report.getString("owner")))
    }

    /** Ops events are kept only once analytics consent is given, then batched to ops/events. */
    @Test fun opsEvents() = runBlocking {
        accounts.acceptPrivacy()
        // Emitted after privacy acceptance but before ops consent; the final assertion checks that
        // it never reaches the server.
        Ops.emit("share", view = "mine", label = "before-consent")
        accounts.ops.consent(true)
        Ops.emit("share", view = "mine", label = "after-consent", value = 3)
        eventually { server.accounts.opsEvents.values.any { it.optString("label") == "after-consent" } }
        val sent = server.accounts.opsEvents.values.first { it.optString("label") == "after-consent" }
        // The value 3 emitted above must arrive as a Long.
        assertEquals(listOf("share", "mine", 3L, accounts.deviceId), listOf(sent.getString("type"), sent.getString("view"), sent.getLong("value"), sent.getString("device")))
        assertTrue(server.accounts.opsEvents.values.none { it.optString("label") == "before-consent" })
    }

    /** A 401 ends the current session (a new guest follows), except a wrong password's INVALID_CREDENTIALS. */
    @Test fun unauthorizedExpiresSession() = runBlocking {
        accounts.acceptPrivacy()
        val token = accounts.ensure()
        // A wrong password fails with INVALID_CREDENTIALS, and the next line checks that it leaves
        // the current token in place.
        assertEquals("INVALID_CREDENTIALS", failure { accounts.authenticate("demo", "wrong-password", register = false) }.code)
        assertEquals(token, accounts.token)
        // Expiring the token on the server makes the next call return 401, which clears the token;
        // ensure then creates a new guest.
        server.expire(token)
        assertEquals(401, failure { accounts.cloudHistory() }.status)
        assertNull(accounts.token)
        assertNotEquals(token, accounts.ensure())
    }
}
