/*
 * Turns series rows into home-page and theater catalog data. Category comes from an explicit
 * categoryId or is inferred from genre labels, and short dramas are kept out of the home sections
 * and the carousel. loadHomeCatalog builds the carousel with homeCarousel, fetching at most two
 * more pages while it has fewer than five entries.
 */
package com.galtedex.app

import java.net.URLEncoder
import java.util.concurrent.CancellationException

internal val homeCategories = listOf(
    "movie" to "电影",
    "tv" to "电视剧",
    "anime" to "动漫",
    "variety" to "综艺",
)

private val shortDramaGenres = listOf("短剧", "微剧", "微短", "竖屏剧")
internal const val HOME_CAROUSEL_SIZE = 5
private const val HOME_SUPPLEMENTAL_PAGES = 2

/**
 * A row is a short drama by explicit category, or, when categoryId is null or outside
 * homeCategories, by any short-drama genre; a "movie" row tagged 短剧 stays a movie.
 */
internal fun Series.isShortDrama(): Boolean =
    categoryId == "short_drama" ||
        (homeCategories.none { it.first == categoryId } && shortDramaGenres.any { it in genres })

/**
 * An explicit categoryId wins. Otherwise genres are checked in this order, so genres [动漫, 电影] give
 * "anime".
 */
internal fun Series.catalogCategory(): String? = categoryId ?: when {
    isShortDrama() -> "short_drama"
    "动漫" in genres || "动画" in genres -> "anime"
    "综艺" in genres -> "variety"
    "电视剧" in genres -> "tv"
    "电影" in genres -> "movie"
    else -> null
}

/**
 * For each home category, keeps non-short-drama rows of that category, drops repeats of trimmed
 * title plus year, and caps each list at six.
 */
internal fun homeSections(rows: List<Series>) = homeCategories.map { (categoryId, _) ->
    categoryId to rows.filter { row -> !row.isShortDrama() && row.catalogCategory() == categoryId }
        .distinctBy { it.title.trim() to it.year }
        .take(6)
}

internal fun homeCarousel(
    featured: List<Series>,
    recommendations: List<Series>,
): List<Series> = featured.asSequence()
    .plus(recommendations.asSequence())
    .filter { series ->
        series.id.isNotBlank() &&
            series.id != "ser_121b40523c845bf6f9844c0b" &&
            series.title.isNotBlank() &&
            series.coverUrl.isNotBlank() &&
            !series.isShortDrama()
    }
    .distinctBy { it.id }
    // Titles are compared without whitespace and invisible format characters.
    .distinctBy { series ->
        series.title.filterNot { it.isWhitespace() || Character.getType(it) == Character.FORMAT.toInt() }.lowercase()
    }
    .take(HOME_CAROUSEL_SIZE)
    .toList()

internal suspend fun loadHomeCatalog(fetch: suspend (String?) -> Home): CatalogPage {
    val first = fetch(null)
    val recommendations = first.recommendations
        .distinctBy { it.id }
        .filterNot { it.id == "ser_121b40523c845bf6f9844c0b" }
    var carousel = homeCarousel(first.featured, recommendations)
    val trail = PageCursorTrail()
    var nextCursor = first.nextCursor?.ifBlank { null }
    var loaded = 0
    while (
        carousel.size < HOME_CAROUSEL_SIZE &&
        nextCursor != null &&
        loaded < HOME_SUPPLEMENTAL_PAGES
    ) {
        val currentCursor = nextCursor
        // A failure of the first fetch propagates. A failure of a later page only stops paging,
        // but cancellation is rethrown.
        val additional = try {
            fetch(currentCursor)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            break
        }
        // The existing carousel goes first, so its entries win deduplication and new pages only
        // fill the remaining slots.
        carousel = homeCarousel(carousel, additional.featured + additional.recommendations)
        nextCursor = trail.advance(currentCursor, additional.nextCursor)
        loaded += 1
    }
    // The first carousel entry becomes the hero, and the rest, at most four, go to
    // additionalFeatured.
    return CatalogPage(
        carousel.firstOrNull(),
        recommendations,
        null,
        additionalFeatured = carousel.drop(1),
    )
}

/**
 * Example: ("tv", "全部", "全部", "2023", "好评") gives genreId=tv&sort=score&year=2023. The linked map
 * keeps this key order, and only values are URL-encoded.
 */
internal fun theaterQuery(category: String, genre: String, region: String, year: String, sort: String): String {
    val backendSort = when (sort) {
        "最热" -> "popular"
        "好评", "评分" -> "score"
        else -> "latest"
    }
    val values = linkedMapOf("genreId" to category, "sort" to backendSort)
    listOf("topic" to genre, "region" to region, "year" to year)
        .filter { it.second != "全部" }
        .forEach { (key, value) -> values[key] = value }
    return values.entries.joinToString("&") { (key, value) ->
        "$key=${URLEncoder.encode(value, "UTF-8")}"
    }
}
