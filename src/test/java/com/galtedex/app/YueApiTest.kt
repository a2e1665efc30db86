/*
 * Compares each YueApi call with what the stub server's own catalog and accounts objects compute
 * for the matching query. Lists are compared by id after shown drops short_drama rows, mirroring
 * the client's filtering. The failure helper turns an expected ApiFailure into a value and fails
 * the test if the call succeeds, which the rate-limit and retry tests rely on.
 */
package com.galtedex.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer

/** YueApi against the stand-in server: every call returns what the server computed for its input. */
@RunWith(RobolectricTestRunner::class)
class YueApiTest {
    /**
     * Started directly, not through stubServer(), so a busy port throws here instead of being
     * waited for.
     */
    private val server = StubServer.start()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Privacy is accepted on an AccountManager tied to this api before any test call, so
     * account-backed calls are not refused for missing consent.
     */
    private val api = YueApi("https://app.example", File(app.cacheDir, "catalog-v1"))
        .also { AccountManager(app, it).acceptPrivacy() }

    /** The app drops short dramas from every list. */
    private fun shown(rows: JSONArray) = (0 until rows.length()).map { rows.getJSONObject(it) }
        .filter { it.getString("categoryId") != "short_drama" }.map { it.getString("id") }

    @Test fun catalog() = runBlocking {
        // The query here is what the client's home request is expected to send: layout sections-v1
        // and page size 24.
        val home = server.catalog.home(mapOf("layout" to "sections-v1", "pageSize" to "24"))
        val page = api.home()
        assertEquals(shown(home.getJSONArray("featured")), page.featured.map { it.id })
        assertEquals(shown(home.getJSONArray("recommendations")), page.recommendations.map { it.id })
        assertEquals(listOf("movie", "tv", "anime", "variety"), api.genres().map { it.id })
        // The second filter group (index 1) is compared with the client's second entry, server key
        // "area" against the client's regions.
        val tvFilters = server.catalog.filters().getJSONArray("items").getJSONObject(1).getJSONObject("filters")
        assertEquals(tvFilters.getJSONArray("area").toString(), JSONArray(api.catalogFilters()[1].regions).toString())

        // The second page starts from the first page's nextCursor.
        val first = api.series()
        val second = api.series(cursor = first.nextCursor)
        val latest = server.catalog.list(mapOf("pageSize" to "40"))
        // Two client pages joined together must equal one server list of 40, in order, so the
        // cursor continues exactly where the first page stopped.
        assertEquals(shown(latest.getJSONArray("items")), (first.items + second.items).map { it.id })
        // theaterQuery("tv", "全部", "韩国", "全部", "最热") must map to genreId tv, region 韩国 and sort
        // popular with page size 21; the 全部 arguments add no parameter.
        val hottest = server.catalog.list(mapOf("pageSize" to "21", "genreId" to "tv", "sort" to "popular", "region" to "韩国"))
        assertEquals(shown(hottest.getJSONArray("items")), api.theater(theaterQuery("tv", "全部", "韩国", "全部", "最热")).items.map { it.id })

        // The page cache keeps the home carousel on disk; another instance restores it.
        val cached = api.catalog.refresh("home-v2")
        // The cached home page's carousel is the same list as the live featured row.
        assertEquals(page.featured.map { it.id }, cached.carousel().map { it.id })
        // A second YueApi on the same directory reads the page back from disk, equal to the one
        // just refreshed.
        assertEquals(cached, YueApi("https://app.example", File(app.cacheDir, "catalog-v1")).catalog.restore("home-v2"))
    }

    @Test fun searchAndRankings() = runBlocking {
        val expected = server.catalog.search(mapOf("q" to "长", "pageSize" to "20"))
        // The client's search for 长 must match the server's search with page size 20.
        assertEquals(shown(expected.getJSONArray("items")), api.search("长").items.map { it.id })
        val suggest = server.catalog.suggest(mapOf("q" to "长")).getJSONArray("suggestions")
        assertEquals((0 until suggest.length()).map { suggest.getJSONObject(it).getString("seriesId") }, api.suggestions("长").map { it.seriesId })
        val ranking = server.catalog.rankings(mapOf("type" to "score", "genreId" to "movie"))
        // Ranking rows wrap each series under "series"; unwrapping them into a plain JSONArray
        // lets shown filter them like other lists.
        val rows = ranking.getJSONArray("items").let { a -> JSONArray((0 until a.length()).map { a.getJSONObject(it).getJSONObject("series") }) }
        val ranked = api.rankings("score", "movie")
        assertEquals(shown(rows), ranked.items.map { it.id })
        assertEquals(ranking.getString("period"), ranked.period)
    }

    @Test fun detailAndSources() = runBlocking {
        val source = server.catalog.series.first { it.title == "雾港往事" }
        val detail = api.detail(source.id)
        assertEquals(source.episodes.map { it.id to it.number }, detail.episodes.map { it.id to it.number })
        assertEquals(listOf("line_1", "line_2"), detail.lines.map { it.id })
        // The synopsis reaches the client without the server's <p> markup.
        assertFalse(detail.synopsis.contains("<p>"))
        // openDetail yields the same value as detail for the same id.
        assertEquals(detail, api.openDetail(source.id))
        assertEquals(source.coverUrl, api.poster(source.id))
        // metadata is detail with episodes and lines emptied.
        assertEquals(detail.copy(episodes = emptyList(), lines = emptyList()), api.metadata(source.id))
        // Of the two sources, only the first is marked preferred.
        assertEquals(listOf(true, false), api.sources(source.id).map { it.preferred })
    }

    @Test fun danmaku() = runBlocking {
        val series = server.catalog.series.first { it.category == "anime" }
        val episode = series.episodes.first().id
        val segment = server.accounts.danmaku(series.id, episode, mapOf("segment" to "0")).getJSONArray("items")
        // The client's segment 0 must list the server's danmaku ids in the same order.
        assertEquals((0 until segment.length()).map { segment.getJSONObject(it).getString("id") }, api.danmaku(series.id, episode, 0).items.map { it.id })
        val sent = api.sendDanmaku(series.id, episode, "client-1", 1_500, "好看", "#FFD54F")
        assertEquals("好看", sent.text)
        // A sent danmaku appears in segment 0 on the next read.
        assertTrue(api.danmaku(series.id, episode, 0).items.any { it.id == sent.id })
    }

    @Test fun playback() = runBlocking {
        val series = server.catalog.series.first { it.category == "tv" }
        val session = api.playback(series.id, series.episodes[1].id, "720p")
        // The session id is the key of the server's playback record, so a missing key fails
        // through getValue.
        val minted = server.accounts.playbacks.getValue(session.sessionId)
        assertEquals(series.episodes[1].id, minted.episodeId)
        assertEquals("https://media-api.example/hls/${session.sessionId}/index.m3u8", session.manifestUrl)
        assertEquals("720p", session.defaultQuality)
        assertEquals(minted.viewingId, session.viewingId)
        assertEquals(api.accounts?.token, session.ownerToken)
        // The manifest's .m3u8 path maps to the HLS MIME type.
        assertEquals("application/vnd.apple.mpegurl", api.mediaMimeType(session.manifestUrl))
        val refreshed = api.refresh(session.sessionId)
        // A refresh returns the same session, except that ownerToken is null and expiresAt is the
        // server's value.
        assertEquals(session.copy(ownerToken = null, expiresAt = minted.expiresAt), refreshed)
    }

    /** A 429 carries Retry-After, and the path then stays blocked locally (no request id) for that long. */
    @Test fun rateLimited() = runBlocking {
        val series = server.catalog.series.first { it.category == "variety" }
        val episode = series.episodes.first().id
        api.sendDanmaku(series.id, episode, "first", 1_000, "一", "#FFFFFF")
        // The second send, right after the first on the same episode, is answered with 429.
        val limited = failure { api.sendDanmaku(series.id, episode, "second", 2_000, "二", "#FFFFFF") }
        assertEquals(listOf("RATE_LIMITED", 429), listOf(limited.code, limited.status))
        assertTrue(limited.retryAfterSeconds!! in 1..5)
        assertNotNull(limited.requestId)
        assertEquals("请求过于频繁，请 ${limited.retryAfterSeconds} 秒后重试。", messageFor(limited))
        // The next call on that episode fails locally with RATE_LIMITED and no request id, which
        // shows it never reached the server.
        val blocked = failure { api.danmaku(series.id, episode, 0) }
        assertEquals("RATE_LIMITED", blocked.code)
        assertNull(blocked.requestId)
    }

    /** GET gets one retry 750 ms later for transient failures; POST, content codes and TLS failures get none. */
    @Test fun retryPolicy() = runBlocking {
        // Counts calls and records each pause passed to the pause lambda, so no real waiting takes
        // place.
        suspend fun attempts(post: Boolean, error: Exception): Pair<Int, List<Long>> {
            var count = 0
            val pauses = mutableListOf<Long>()
            runCatching { ApiRequestPolicy.execute(post = post, pause = { pauses += it }) { count++; throw error } }
            return count to pauses
        }
        // GET with 503 SERVER_UNAVAILABLE: two calls and one 750 ms pause.
        assertEquals(2 to listOf(750L), attempts(false, ApiFailure("SERVER_UNAVAILABLE", null, 503)))
        assertEquals(2 to listOf(750L), attempts(false, IOException("reset")))
        // The same failure on POST is not retried.
        assertEquals(1 to emptyList<Long>(), attempts(true, ApiFailure("SERVER_UNAVAILABLE", null, 503)))
        // Same status 503 but code SERIES_NOT_FOUND gives no retry, so the code, not the status
        // alone, decides.
        assertEquals(1 to emptyList<Long>(), attempts(false, ApiFailure("SERIES_NOT_FOUND", null, 503)))
        // SSLHandshakeException is an IOException, yet unlike the plain IOException above it gets
        // no retry.
        assertEquals(1 to emptyList<Long>(), attempts(false, SSLHandshakeException("untrusted")))
        // Through the client, the server's code and status come back as the ApiFailure.
        assertEquals(listOf("SERIES_NOT_FOUND", 404), failure { api.detail("ser_none") }.let { listOf(it.code, it.status) })
    }

    /**
     * The AssertionError is not an ApiFailure, so it escapes the catch and fails the test; other
     * exceptions propagate too.
     */
    private suspend fun failure(block: suspend () -> Unit): ApiFailure =
        try { block(); throw AssertionError("expected an ApiFailure") } catch (e: ApiFailure) { e }
}
