/*
 * Drives the account page and the history page through their semantics against a test server, and
 * checks both the text they show and the AccountManager state they change. Each test gets its own
 * AccountManager, with privacy accepted before any screen is built, and a LocalStore on the
 * application context. opened collects every History entry a screen asks to open. Registration and
 * enrollment use random names, so repeated runs never collide with names the server already holds,
 * while login and history use the demo account the server already knows.
 */
package com.galtedex.app

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The account page's form, records and logout, driven through its semantics against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class AccountScreenTest {
    /**
     * Kept so the tests can read the server's user and history tables and compare ids and records
     * with what the app holds.
     */
    private val server = stubServer()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val accounts = AccountManager(app, YueApi("https://app.example")).apply { acceptPrivacy() }
    private val store = LocalStore(app)
    private val opened = ArrayList<History>()
    private val screen = ScreenProbe { AccountScreen(accounts, store, { opened += it }, {}) }

    @Test fun register() {
        // "u" plus the first 8 characters of a random UUID, which are all hex digits, e.g.
        // u3f2a9c1b.
        val name = "u" + UUID.randomUUID().toString().take(8)
        screen.click("没有账号？注册")
        screen.input("设置账号名", name)
        screen.input("设置密码", "secret12")
        screen.click("注册并登录")
        // Registration completes asynchronously, so the test polls the manager's state rather than
        // asserting at once.
        screen.until { accounts.state.value.username == name }
        // The signed-in id must be exactly the id the server assigned to the new name.
        assertEquals(server.accounts.users.getValue(name).id, accounts.state.value.userId)
        screen.until { screen.shows("我的账号") && screen.shows("暂无云端观看记录") }
    }

    @Test fun login() {
        screen.input("账号名", "demo")
        screen.input("密码", "demo1234")
        screen.click("登录")
        screen.until { accounts.state.value.username == "demo" }
    }

    /** A legacy member (signed in, no username) sets an account name and password; a taken name is refused first. */
    @Test fun enrollLegacyMember() {
        // Writes an encrypted legacy session under "member" before the second manager is built, so
        // that manager starts from it; commit is synchronous, so the value is stored before the
        // next line runs.
        app.getSharedPreferences("account", Context.MODE_PRIVATE).edit()
            .putString("member", accounts.vault.encrypt(server.legacySession().toString())).commit()
        val legacy = AccountManager(app, YueApi("https://app.example"))
        val page = ScreenProbe { AccountScreen(legacy, store, {}, {}) }
        page.until { page.shows("设置账号密码") }
        // Captured before the upgrade, so the check after it can show that the same user id was
        // kept.
        val id = legacy.state.value.userId
        page.input("设置账号名", "demo")
        page.input("设置密码", "secret12")
        page.click("升级并登录")
        // "demo" already exists on the server, so the first attempt must be refused with the
        // name-taken message before a fresh name is tried.
        page.until { page.shows("这个账号名已被使用，请换一个。") }
        val name = "u" + UUID.randomUUID().toString().take(8)
        page.input("设置账号名", name)
        page.click("升级并登录")
        page.until { legacy.state.value.username == name }
        // The upgrade binds the new name to the existing user rather than creating a second one.
        assertEquals(id, server.accounts.users.getValue(name).id)
        page.until { page.shows("我的账号") }
        // Logs in again with the new name and password, passing the id kept from the legacy
        // session.
        runBlocking { legacy.authenticate(name, "secret12", register = false, existingUserId = id) }
    }

    /** Signed in, the history page lists the cloud records; opening one stores its position locally first. */
    @Test fun cloudHistoryResume() {
        runBlocking { accounts.authenticate("demo", "demo1234", register = false) }
        // A separate YueApi is handed the signed-in manager, which is the one the history page
        // uses for its requests.
        val api = YueApi("https://app.example").also { it.accounts = accounts }
        val history = ScreenProbe { HistoryScreen(api, store, {}, { opened += it }) }
        // The demo user's most recently updated cloud record, found on screen by its series title.
        val cloud = server.accounts.history.getValue(server.accounts.users.getValue("demo").id).values.maxBy { it.updatedAt }
        val title = server.catalog.find(cloud.seriesId).title
        history.click(title)
        val row = opened.single()
        // The key has the form online:seriesId:episodeId, e.g. series s1, episode e1 gives
        // online:s1:e1.
        assertEquals("online:${cloud.seriesId}:${cloud.episodeId}", row.mediaKey)
        // The cloud position must already be in the local store under the same key when the row is
        // handed to opened.
        assertEquals(cloud.positionMs, store.histories().single { it.mediaKey == row.mediaKey }.positionMs)
    }

    @Test fun logoutAfterConfirm() {
        runBlocking { accounts.authenticate("u" + UUID.randomUUID().toString().take(8), "secret12", register = true) }
        screen.click("退出登录")
        screen.click("取消")
        // Cancelling the confirmation must leave the session signed in.
        assertTrue(accounts.state.value.loggedIn)
        screen.click("退出登录")
        screen.click("确认")
        // Waits for both flags, since logout finishes asynchronously.
        screen.until { accounts.state.value.ready && !accounts.state.value.loggedIn }
        screen.until { screen.shows("账号登录") }
    }
}
