package com.galtedex.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper

/**
 * The start command (README): runs MainActivity against the replacement server, prints what the
 * first screen shows, accepts the first-start consent, prints the splash ad and then the home screen
 * and writes it to target/start.png. Named so that `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AppStart {
    @Test fun start() {
        stubServer()
        // The device lists arm64-v8a, as a phone does: the ad SDK starts on no other (GromoreSupport.supportedAbi).
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        // Native graphics set up their JNI class table on the first decode; one here on the test's
        // thread keeps the posters' decode threads from doing it, which can abort the process.
        val warm = File.createTempFile("warm", ".png").apply { outputStream().use { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        BitmapFactory.decodeFile(warm.path)
        warm.delete()
        val probe = ScreenProbe(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        probe.until { probe.texts().isNotEmpty() }
        println("FIRST SCREEN ${probe.texts()}")
        if (probe.shows("同意并继续")) probe.click("同意并继续")
        probe.until { probe.texts().any { it.startsWith("跳过") } }
        println("SPLASH ${probe.texts()}")
        // The splash counts down 5 s on the looper's clock (20 ms an idle), then ends into the home page.
        repeat(300) { probe.idle(); Thread.sleep(40) }
        println("SCREEN ${probe.texts()}")
        val view = probe.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The window is drawn through its render nodes, which a plain software Canvas cannot replay.
        PixelCopy.request(probe.activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
        ShadowLooper.idleMainLooper()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT target/start.png ${view.width}x${view.height}")
    }
}
