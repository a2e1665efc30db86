/*
 * Tests two poster helpers under Robolectric with a bare Application. The first builds a
 * PosterCache whose clock and fetch are lambdas owned by the test: the first fetch fails, the test
 * waits for a failed frame, moves the clock forward and waits for a frame with an image. The
 * second records a bitmap preview under a URL string built at runtime, runs a GC and restores it
 * with an equal literal.
 */
package com.galtedex.app

import android.app.Application
import android.graphics.Bitmap
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PosterCacheTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun failedPosterIsFetchedAgainAfterItsBackoff() = runBlocking {
        // The now lambda reads this var, so adding to it moves the cache's time forward without
        // sleeping.
        var clock = 1_000_000L
        // The fetch lambda counts its calls here. Call 1 throws IOException; later calls write
        // "poster" into the given file.
        var fetches = 0
        // The file cache lives in the rule's temporary folder, so every run starts empty; 1L shl
        // 20 is 1,048,576 and 1L shl 16 is 65,536.
        val cache = PosterCache<String>(
            PosterFileCache(folder.root, 1L shl 20), ::posterFileKey, { it.readText() }, { it }, { it.length.toLong() },
            1L shl 20, 1L shl 16,
            fetch = { _, file, _ ->
                if (++fetches == 1) throw IOException("offline")
                file.writeText("poster")
                PosterResponse(false, PosterHeaders())
            },
            now = { clock },
        )
        val url = "https://posters.example/v1/posters/a.jpg"
        // Each wait is bounded by 5 s, so a flow that never emits fails the test instead of
        // hanging it.
        withTimeout(5_000) { cache.observe(url).first { it.failed } }
        // Past the 30 s retry for a poster with nothing stored.
        clock += 31_000L
        // The clock is now 1,000,000 + 31,000 = 1,031,000.
        val frame = withTimeout(5_000) { cache.observe(url).first { it.image != null } }
        assertEquals("poster", frame.image)
        // Two calls means the failure was followed by exactly one further fetch.
        assertEquals(2, fetches)
    }

    /** A page's poster preview outlives the URL string it was recorded under. */
    @Test
    fun pagePreviewIsKeptForItsUrl() {
        val previews = PosterPagePreviews()
        // The StringBuilder makes a String object distinct from the literal used in restore, equal
        // only by value.
        previews.record(StringBuilder("https://posters.example/").append("b.jpg").toString(), Bitmap.createBitmap(24, 36, Bitmap.Config.ARGB_8888))
        System.gc()
        // A 24x36 bitmap comes back 8 wide, so record keeps a smaller copy rather than the bitmap
        // itself.
        assertEquals(8, previews.restore("https://posters.example/b.jpg")?.width)
    }
}
