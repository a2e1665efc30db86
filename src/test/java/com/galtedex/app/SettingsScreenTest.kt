package com.galtedex.app

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun darkModeSwitch() {
        val dark = mutableStateOf(false)
        val screen = ScreenProbe { SettingsScreen(YueApi("https://app.example"), {}, dark.value) { dark.value = it } }
        screen.click("深色模式")
        assertEquals(true, dark.value)
        screen.click("深色模式")
        assertEquals(false, dark.value)
    }

    /** Clearing caches, after its confirm, drops the catalog pages (memory and disk) and the poster files. */
    @Test fun clearCaches() {
        stubServer()
        val catalogDir = File(app.cacheDir, "catalog-test")
        val api = YueApi("https://app.example", catalogDir)
        runBlocking { api.catalog.refresh("category:all") }
        val posters = File(app.cacheDir, "posters-v2").apply { mkdirs(); File(this, "p.img").writeText("x") }
        assertNotNull(api.catalog.peek("category:all"))
        val screen = ScreenProbe { SettingsScreen(api, {}, false) {} }
        screen.click("清理缓存")
        screen.click("清除")
        screen.until { screen.shows("缓存已清理") }
        assertNull(api.catalog.peek("category:all"))
        assertEquals(emptyList<File>(), catalogDir.walk().filter { it.isFile }.toList())
        assertEquals(emptyList<File>(), posters.walk().filter { it.isFile && it.name == "p.img" }.toList())
    }
}
