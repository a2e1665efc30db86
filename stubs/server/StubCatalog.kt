// Stand-in for the app's API server (https://app.example/v1/...): its own catalog data, generated in
// code, and the catalog endpoints computed from it (home, filters, genres, series, rankings, search).
package stubs.server

import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

/** A request the server refuses: HTTP status, the `code` the app reads, and an optional Retry-After. */
class StubFailure(val status: Int, val code: String, val retryAfter: Int? = null) : Exception(code)

internal fun fail(status: Int, code: String, retryAfter: Int? = null): Nothing = throw StubFailure(status, code, retryAfter)
internal fun bad(): Nothing = fail(400, "INVALID_ARGUMENT")
internal fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
internal fun intParam(q: Map<String, String>, name: String, default: Int, range: IntRange) =
    q[name]?.let { it.toIntOrNull()?.takeIf { v -> v in range } ?: bad() } ?: default

/** Opaque paging cursors carry an offset; anything the server did not issue is INVALID_CURSOR. */
internal fun cursorOf(offset: Int): String = Base64.getUrlEncoder().withoutPadding().encodeToString("o:$offset".toByteArray())
internal fun offsetOf(cursor: String?): Int = if (cursor == null) 0 else runCatching {
    String(Base64.getUrlDecoder().decode(cursor)).removePrefix("o:").toInt().also { require(it >= 0) }
}.getOrElse { fail(400, "INVALID_CURSOR") }

internal fun <T> pageOf(rows: List<T>, cursor: String?, size: Int, json: (T) -> Any): JSONObject {
    val from = offsetOf(cursor)
    if (from > rows.size) fail(400, "INVALID_CURSOR")
    return JSONObject().put("items", JSONArray(rows.drop(from).take(size).map(json)))
        .put("nextCursor", if (from + size < rows.size) cursorOf(from + size) else JSONObject.NULL)
        .put("totalApprox", rows.size)
}

/** Every episode plays the same short clip, so its duration is the clip's. */
const val CLIP_MS = 8_000L

class StubSeries(
    val id: String, val title: String, val category: String, val tags: List<String>, val region: String,
    val year: Int, val date: String, val score: Double, private val baseHeat: Long, val total: Int, val released: Int,
    val rights: String, val actors: List<String>, val directors: List<String>, val source: String,
) {
    @Volatile var plays = 0L
    @Volatile var searchHits = 0L
    val heat get() = baseHeat + plays * 5_000
    val language get() = languages.getValue(region)
    val coverUrl = "https://posters.example/v1/posters/series/$id/${sha256(id)}"
    val episodes = (1..released).map { n ->
        StubEpisode("${id}_e$n", n, when (category) { "movie" -> "正片"; "variety" -> "第${n}期"; else -> "第${n}集" },
            if (rights == "expired") "RIGHTS_EXPIRED" else null)
    }

    fun json(full: Boolean = false): JSONObject = JSONObject().put("id", id).put("title", title).put("coverUrl", coverUrl)
        .put("genres", JSONArray(listOf(categories.getValue(category)) + tags))
        .put("status", if (released < total) "连载中" else "已完结").put("episodeCount", total).put("rightsStatus", rights)
        .put("synopsis", "<p>《$title》是一部${region}${tags.first()}${categories.getValue(category)}。</p><p>主演：${actors.joinToString("、")}</p>")
        .put("year", year).put("region", region).put("language", language).put("categoryId", category)
        .put("score", score).put("heat", heat).put("actors", actors.joinToString(" / ")).put("directors", directors.joinToString(" / "))
        .put("releaseDate", date).put("remarks", when {
            released < total -> "更新至第${released}集"
            category == "movie" -> "HD"
            else -> "全${total}集"
        }).apply {
            if (full) put("episodes", JSONArray(episodes.map { it.json() }))
                .put("lines", JSONArray(listOf(JSONObject().put("id", "line_1").put("label", "线路一"), JSONObject().put("id", "line_2").put("label", "线路二"))))
        }
}

class StubEpisode(val id: String, val number: Int, val title: String, val unavailableReason: String?) {
    val playable get() = unavailableReason == null
    fun json(): JSONObject = JSONObject().put("id", id).put("number", number).put("title", title).put("playable", playable)
        .put("durationMs", CLIP_MS).put("unavailableReason", unavailableReason ?: JSONObject.NULL)
}

internal val categories = linkedMapOf("movie" to "电影", "tv" to "电视剧", "anime" to "动漫", "variety" to "综艺", "short_drama" to "短剧")
private val languages = mapOf("大陆" to "国语", "香港" to "粤语", "台湾" to "国语", "美国" to "英语", "日本" to "日语", "韩国" to "韩语")
private val tagPool = mapOf(
    "movie" to listOf("动作", "喜剧", "爱情", "科幻", "悬疑", "剧情", "冒险", "犯罪"),
    "tv" to listOf("古装", "都市", "悬疑", "爱情", "家庭", "武侠", "刑侦", "青春"),
    "anime" to listOf("热血", "奇幻", "冒险", "治愈", "机战", "搞笑"),
    "variety" to listOf("真人秀", "美食", "旅行", "脱口秀", "音乐"),
    "short_drama" to listOf("都市", "逆袭"),
)
private val regionPool = mapOf("movie" to listOf("大陆", "香港", "美国"), "tv" to listOf("大陆", "台湾", "韩国"),
    "anime" to listOf("日本", "大陆"), "variety" to listOf("大陆", "韩国"), "short_drama" to listOf("大陆"))
private val people = listOf("林知远", "苏晚晴", "陈默", "周予安", "顾青", "沈星河", "许念", "江屿", "唐糖", "韩松", "叶知秋", "孟川")
private val directorPool = listOf("李慕白", "赵一鸣", "郑远", "吴桐")
private val titles = mapOf(
    "movie" to listOf("长夜将明", "雾港往事", "北纬三十度", "山河故人归", "星海漫游者", "最后一班地铁", "风起青禾", "无声证词", "白鹭洲", "追光少年", "海底两万米", "银河快递"),
    "tv" to listOf("锦绣长歌", "归途如虹", "长街烟火", "一路向北", "云中书院", "明日之城", "暗河追踪", "晚风与你", "春山可望", "江湖夜雨", "九号公寓", "青瓷手记"),
    "anime" to listOf("灵剑少年", "星际猫咪", "月影忍者传", "机甲纪元", "花间小妖", "时光旅馆", "小龙归来", "极光之羽"),
    "variety" to listOf("一起去露营", "夜话声音", "厨房大作战", "周末城市漫游", "笑声俱乐部", "乡村合伙人"),
    "short_drama" to listOf("闪婚总裁的替身", "重生之我是千金"),
)
/** Titles also offered by a second source (series/{id}/sources lists both). */
private val mirrored = setOf("雾港往事", "锦绣长歌", "灵剑少年")

class StubCatalog {
    val series: List<StubSeries> = buildList {
        titles.forEach { (category, names) ->
            names.forEachIndexed { i, title ->
                val r = Random((category.hashCode() * 31 + i).toLong())
                val pool = tagPool.getValue(category)
                val tags = listOf(pool[i % pool.size], pool[(i + 1 + r.nextInt(pool.size - 1)) % pool.size]).distinct()
                val year = 2015 + r.nextInt(11)
                val total = when (category) { "movie" -> 1; "tv" -> 12 + r.nextInt(19); "anime" -> 12 + r.nextInt(13); "variety" -> 6 + r.nextInt(7); else -> 20 }
                val ongoing = category in setOf("tv", "anime") && i % 3 == 0
                fun make(id: String, source: String, heatCut: Int) = StubSeries(
                    id, title, category, tags, regionPool.getValue(category).let { it[i % it.size] }, year,
                    "%d-%02d-%02d".format(year, 1 + i % 12, 1 + (i * 7) % 28), (60 + r.nextInt(35)) / 10.0,
                    (10_000 + r.nextInt(990_000)).toLong() / heatCut, total, if (ongoing) total - 3 else total,
                    if (title == "九号公寓") "expired" else "available",
                    List(3) { people[(i * 3 + it + category.length) % people.size] }, listOf(directorPool[(i + category.length) % directorPool.size]), source)
                add(make("ser_%s%02d".format(category.replace("_", ""), i + 1), "小柿子片源", 1))
                if (title in mirrored) add(make("ser_%s%02db".format(category.replace("_", ""), i + 1), "备用片源", 3))
            }
        }
    }
    private val byId = series.associateBy { it.id }
    private val queries = HashMap<String, Long>()

    fun find(id: String) = byId[id] ?: fail(404, "SERIES_NOT_FOUND")
    fun episode(s: StubSeries, id: String) = s.episodes.firstOrNull { it.id == id } ?: fail(404, "EPISODE_NOT_FOUND")

    private fun sorted(rows: List<StubSeries>, sort: String) = when (sort) {
        "latest" -> rows.sortedWith(compareByDescending<StubSeries> { it.date }.thenBy { it.id })
        "popular" -> rows.sortedByDescending { it.heat }
        "score" -> rows.sortedWith(compareByDescending<StubSeries> { it.score }.thenByDescending { it.heat })
        else -> bad()
    }

    fun genres() = JSONObject().put("items", JSONArray(categories.map { (id, name) -> JSONObject().put("id", id).put("name", name) }))

    /** Each browse category's filter values, taken from the series in it, 全部 first. */
    fun filters() = JSONObject().put("items", JSONArray(categories.keys.filter { it != "short_drama" }.map { category ->
        val rows = series.filter { it.category == category }
        fun values(list: List<String>) = JSONArray(listOf("全部") + list.distinct())
        JSONObject().put("id", category).put("filters", JSONObject()
            .put("class", values(tagPool.getValue(category).filter { t -> rows.any { t in it.tags } }))
            .put("area", values(rows.map { it.region })).put("lang", values(rows.map { it.language }))
            .put("year", values(rows.map { it.year }.sortedDescending().map { it.toString() })))
    }))

    fun list(q: Map<String, String>): JSONObject {
        val size = intParam(q, "pageSize", 20, 1..50)
        val genre = q["genreId"]?.also { if (it !in categories) bad() }
        val year = q["year"]?.let { it.toIntOrNull() ?: bad() }
        val rows = series.filter {
            (genre == null || it.category == genre) && (q["topic"] == null || q["topic"] in it.tags) &&
                (q["region"] == null || it.region == q["region"]) && (q["lang"] == null || it.language == q["lang"]) &&
                (year == null || it.year == year)
        }
        return pageOf(sorted(rows, q["sort"] ?: "latest"), q["cursor"], size) { it.json() }
    }

    /** Featured: the five hottest (first page only); recommendations: categories in turn, hottest first. */
    fun home(q: Map<String, String>): JSONObject {
        if (q["layout"] != "sections-v1") bad()
        val size = intParam(q, "pageSize", 24, 1..50)
        val byCategory = categories.keys.map { c -> series.filter { it.category == c }.sortedByDescending { it.heat } }
        val mixed = (0 until byCategory.maxOf { it.size }).flatMap { i -> byCategory.mapNotNull { it.getOrNull(i) } }
        val featured = if (q["cursor"] == null) series.filter { it.category != "short_drama" }.sortedByDescending { it.heat }.take(5) else emptyList()
        val page = pageOf(mixed, q["cursor"], size) { it.json() }
        return page.put("recommendations", page.remove("items")).put("featured", JSONArray(featured.map { it.json() }))
    }

    fun rankings(q: Map<String, String>): JSONObject {
        val genre = q["genreId"]?.also { if (it !in categories) bad() }
        val rows = series.filter { genre == null || it.category == genre }
        val (ranked, period) = when (q["type"]) {
            "hot" -> rows.sortedByDescending { it.heat } to "近7日播放热度"
            "score" -> sorted(rows, "score") to "全站评分"
            "latest" -> sorted(rows, "latest") to "最近上线"
            "search" -> rows.sortedWith(compareByDescending<StubSeries> { it.searchHits }.thenByDescending { it.heat }) to "近期搜索"
            else -> bad()
        }
        return JSONObject().put("updatedAt", Instant.now().toString()).put("source", "小柿子站内数据").put("period", period)
            .put("items", JSONArray(ranked.take(30).mapIndexed { i, s -> JSONObject().put("rank", i + 1).put("series", s.json()) }))
    }

    private fun norm(text: String) = text.filterNot { it.isWhitespace() }.lowercase()

    /** Title prefix beats title match beats a cast, director or tag match; then the hotter one. */
    private fun matches(text: String) = norm(text).let { k ->
        series.mapNotNull { s ->
            val rank = when {
                norm(s.title).startsWith(k) -> 3
                k in norm(s.title) -> 2
                (s.actors + s.directors + s.tags + categories.getValue(s.category)).any { k in norm(it) } -> 1
                else -> 0
            }
            if (rank > 0) s to rank else null
        }.sortedWith(compareByDescending<Pair<StubSeries, Int>> { it.second }.thenByDescending { it.first.heat }).map { it.first }
    }

    fun search(q: Map<String, String>): JSONObject {
        val text = q["q"]?.trim()?.takeIf { it.isNotEmpty() && it.length <= 50 } ?: bad()
        val size = intParam(q, "pageSize", 20, 1..50)
        val rows = matches(text)
        if (q["cursor"] == null) {
            queries.merge(norm(text), 1, Long::plus)
            rows.take(3).forEach { it.searchHits++ }
        }
        return pageOf(rows, q["cursor"], size) { it.json() }
    }

    fun suggest(q: Map<String, String>): JSONObject {
        val text = q["q"]?.trim().orEmpty()
        val rows = if (text.isEmpty()) emptyList() else matches(text).distinctBy { it.title }.take(8)
        return JSONObject().put("suggestions", JSONArray(rows.map { JSONObject().put("text", it.title).put("seriesId", it.id).put("coverUrl", it.coverUrl) }))
    }

    fun sources(id: String): JSONObject {
        val s = find(id)
        return JSONObject().put("items", JSONArray(series.filter { it.title == s.title }.map {
            JSONObject().put("seriesId", it.id).put("name", it.source).put("title", it.title).put("coverUrl", it.coverUrl)
                .put("episodeCount", it.total).put("preferred", it.source == "小柿子片源")
        }))
    }

    /** How often each normalised query was searched. */
    fun searchCounts(): Map<String, Long> = HashMap(queries)
}
