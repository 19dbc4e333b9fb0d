// Stand-in for the streaming service's servers (GraphQL gateway, auth, activation, playback), which
// can't be reached here. Test-scope code: it runs in-process on 127.0.0.1 and answers only the calls
// Tv4Api makes, computed from the request and the data file catalogue.json. The app is pointed at it
// by the system property se.dradatec.apiBase (read by AppContainer).
package se.dradatec.stubs

import java.net.InetAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource

/** JUnit rule (or start()/stop()) running the stand-in and pointing the app at it. */
class StubServer : ExternalResource() {
    val server = MockWebServer()
    val baseUrl: String get() = server.url("/").toString().removeSuffix("/")

    private val cat = Json.parseToJsonElement(
        StubServer::class.java.getResource("/catalogue.json")!!.readText(),
    ).jsonObject
    private val panels = cat.list("panels")
    private val series = cat.list("series")
    private val movies = cat.list("movies")

    /** Every playable id (movies, live items, episodes) with what /play needs to know of it. */
    private class Item(val o: JsonObject, val seriesTitle: String?, val season: Int?, val episode: Int?)
    private val items = mutableMapOf<String, Item>().apply {
        movies.forEach { put(it.s("id")!!, Item(it, null, null, null)) }
        series.forEach { sr -> sr.list("seasons").forEach { se ->
            episodesOf(se).forEach { put(it.s("id")!!, Item(it, sr.s("title"), se.i("number"), it.i("episodeNumber"))) }
        } }
    }

    /** Refresh token -> its account; access token -> expiry (ms); activation code -> (key, approved). */
    private val refreshTokens = ConcurrentHashMap(cat.list("accounts").associateBy { it.s("refreshToken")!! })
    private val accessTokens = ConcurrentHashMap<String, Long>()
    private val activations = ConcurrentHashMap<String, Pair<String, Boolean>>()

    public override fun before() = start()
    public override fun after() = stop()

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty(PROPERTY, baseUrl)
    }

    fun stop() {
        System.clearProperty(PROPERTY)
        server.shutdown()
    }

    private fun answer(r: RecordedRequest): MockResponse {
        val path = r.requestUrl!!.encodedPath
        val body = r.body.clone().readUtf8().takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject }
        return when {
            path == "/graphql" -> json(200, graphQl(body!!.s("query")!!, body.obj("variables") ?: JsonObject(emptyMap())))
            path == "/v2/auth/token" -> body?.s("refresh_token")?.let { refreshTokens[it] }?.let { json(200, issue(it, it.b("rotatesRefreshToken"))) }
                ?: json(401, o("error" to "invalid_grant"))
            path.startsWith("/v2/activation/") -> status(when (activations[path.substringAfterLast('/')]?.second) { null -> 404; true -> 204; false -> 202 })
            path == "/v2/auth/activation" -> {
                val code = body?.s("activation_code")
                val act = code?.let { activations[it] }
                if (act == null || !act.second || act.first != body?.s("activation_key")) json(401, o("error" to "invalid_activation"))
                else { activations.remove(code!!); json(200, issue(o("accessTokenSeconds" to 3600), true)) }
            }
            // Any issued code is approved by a bare GET with no account sign-in, whereas a real
            // activation page has the viewer sign in before the TV is linked.
            path.startsWith("/activate") -> r.requestUrl!!.queryParameter("code")?.takeIf { activations.containsKey(it) }?.let {
                activations.computeIfPresent(it) { _, a -> a.first to true }
                MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body>Your TV is signed in.</body></html>")
            } ?: status(404)
            path.startsWith("/play/") -> play(path.removePrefix("/play/"), r.getHeader("Authorization")?.removePrefix("Bearer "))
            path.startsWith("/manifest/") -> MockResponse().setHeader("Content-Type", "application/dash+xml")
                .setBody(mpd(path.removePrefix("/manifest/").removeSuffix(".mpd")))
            path.startsWith("/media/") -> path.split('/').let { (_, _, _, rep, file) ->
                val video = rep.startsWith("video")
                MockResponse().setHeader("Content-Type", "video/mp4").setBody(okio.Buffer().write(
                    if (file == "init.mp4") StubMedia.init(video) else StubMedia.segment(video, file.removeSuffix(".m4s").toInt()),
                ))
            }
            // Every id and language gets these same two cues, whereas a real service serves each
            // title's own subtitles.
            path.startsWith("/subtitles/") -> MockResponse().setHeader("Content-Type", "text/vtt")
                .setBody("WEBVTT\n\n00:00:01.000 --> 00:00:05.000\nHej och välkommen.\n\n00:00:06.000 --> 00:00:10.000\nNu börjar det.\n")
            else -> status(404)
        }
    }

    /** New access token (and refresh token when [newRefresh]) for an account. */
    private fun issue(account: JsonObject, newRefresh: Boolean): JsonObject {
        val ttl = account.i("accessTokenSeconds") ?: 3600
        val access = "at-" + UUID.randomUUID()
        accessTokens[access] = System.currentTimeMillis() + ttl * 1000L
        val refresh = if (newRefresh) "rt-" + UUID.randomUUID() else null
        refresh?.let { refreshTokens[it] = account }
        return o("access_token" to access, "expires_in" to ttl, "refresh_token" to refresh)
    }

    private fun graphQl(query: String, v: JsonObject): JsonObject {
        val op = Regex("""^\s*(?:query|mutation)\s+(\w+)""").find(query)?.groupValues?.get(1)
            ?: Regex("""\{\s*(\w+)""").find(query)?.groupValues?.get(1)
        val input = v.obj("input")
        val limit = input?.i("limit") ?: v.i("limit") ?: 50
        val offset = input?.i("offset") ?: v.i("offset") ?: 0
        fun <T> page(all: List<T>, map: (T) -> JsonElement) = o(
            "pageInfo" to o("totalCount" to all.size, "hasNextPage" to (offset + limit < all.size)),
            "items" to all.drop(offset).take(limit).map(map),
        )
        // The answer is chosen by operation name only and always has the full shape, including
        // fields the query never asked for. A GraphQL server returns just the fields the query
        // selects.
        return when (op) {
            "HomePage" -> data("page" to o("content" to page(panels) { o("__typename" to "MediaPanel", "id" to it.s("id"), "title" to it.s("title")) }))
            "PanelContent" -> data("panel" to panels.find { it.s("id") == v.s("panelId") }?.let { p ->
                o("__typename" to "MediaPanel", "id" to p.s("id"), "title" to p.s("title"),
                    "content" to page(p["items"]!!.jsonArray.map { it.jsonPrimitive.content }) { id ->
                        series.find { it.s("id") == id }?.let { o("__typename" to "MediaPanelSeriesItem", "series" to card(it, true)) }
                            ?: o("__typename" to "MediaPanelMovieItem", "movie" to card(movies.first { it.s("id") == id }, false))
                    })
            })
            "ContentDetails" -> data("media" to (series.find { it.s("id") == v.s("programId") }?.let(::seriesDetails)
                ?: movies.find { it.s("id") == v.s("programId") }?.let(::movieDetails)))
            "SeasonEpisodes" -> series.firstNotNullOfOrNull { sr -> sr.list("seasons").find { it.s("id") == v.s("seasonId") }?.let { sr to it } }
                ?.let { (sr, se) -> data("season" to o("id" to se.s("id"), "episodes" to page(episodesOf(se)) { episode(it, sr) })) }
                ?: o("data" to o("season" to null), "errors" to listOf(o("message" to "Season ${v.s("seasonId")} not found")))
            "Search" -> {
                val q = v.s("q").orEmpty().lowercase()
                val hits = (series.map { it to true } + movies.map { it to false }).filter { it.first.s("title")!!.lowercase().contains(q) }
                data("listSearch" to page(hits) { (m, isSeries) -> card(m, isSeries) + o("__typename" to if (isSeries) "Series" else "Movie") })
            }
            "initializeActivationV3" -> {
                val code = UUID.randomUUID().toString().filter { it.isLetterOrDigit() }.take(6).uppercase()
                val key = UUID.randomUUID().toString()
                activations[code] = key to false
                data("initializeActivationV3" to o("code" to code, "key" to key, "verificationUrl" to "$baseUrl/activate"))
            }
            else -> o("data" to null, "errors" to listOf(o("message" to "Unknown operation $op")))
        }
    }

    private fun play(id: String, bearer: String?): MockResponse {
        if ((bearer?.let { accessTokens[it] } ?: 0L) < System.currentTimeMillis()) {
            return json(401, o("errorCode" to "INVALID_TOKEN", "message" to "Access token missing, unknown or expired"))
        }
        val item = items[id] ?: return json(404, o("errorCode" to "ASSET_NOT_FOUND", "message" to "No video $id"))
        val m = item.o
        m.s("denyCode")?.let { return json(403, o("errorCode" to it, "message" to "Sign in to a full profile to play this")) }
        if (m.b("geoBlocked")) return json(403, o("errorCode" to "GEO_BLOCKED", "message" to "Not available in your region"))
        m.s("upsellTier")?.let {
            return json(403, o("errorCode" to "NOT_ENTITLED", "message" to "Requires the $it tier: this account has no such subscription"))
        }
        // The license URL given for DRM items has no route in answer() and gets 404, unlike a real
        // license server, which returns keys.
        return json(200, o(
            "metadata" to o("title" to m.s("title"), "seriesTitle" to item.seriesTitle, "seasonNumber" to (item.season ?: JsonNull),
                "episodeNumber" to (item.episode ?: JsonNull), "isDrmProtected" to m.b("drm"), "isLive" to m.b("live"), "image" to img(id, "16x9")["source"]),
            "playbackItem" to o("type" to "dash", "manifestUrl" to "$baseUrl/manifest/$id.mpd",
                "license" to if (m.b("drm")) o("licenseUrl" to "$baseUrl/license/$id", "type" to "widevine") else null),
        ))
    }

    /** DASH manifest: two video heights, Swedish and English audio, Swedish WebVTT subtitles (media: StubMedia). */
    private fun mpd(id: String): String {
        val drm = if (items[id]?.o?.b("drm") == true) """<ContentProtection schemeIdUri="urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"/>""" else ""
        val segments = """<SegmentTemplate timescale="1000" duration="${StubMedia.SEGMENT_MS}" startNumber="1" """ +
            """initialization="$baseUrl/media/$id/${'$'}RepresentationID${'$'}/init.mp4" media="$baseUrl/media/$id/${'$'}RepresentationID${'$'}/${'$'}Number${'$'}.m4s"/>"""
        fun video(h: Int) = """<Representation id="video-$h" bandwidth="${h * 4000}" width="${h * 16 / 9}" height="$h" codecs="avc1.42c01e"/>"""
        fun audio(lang: String) = """<AdaptationSet mimeType="audio/mp4" contentType="audio" lang="$lang">$drm$segments""" +
            """<Representation id="audio-$lang" bandwidth="128000" codecs="mp4a.40.2" audioSamplingRate="48000"/></AdaptationSet>"""
        // Every id gets this same 60-second manifest, whatever durationSeconds the catalogue
        // holds, whereas a service's manifest runs as long as its asset.
        return """<?xml version="1.0" encoding="UTF-8"?>
            |<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT60S" minBufferTime="PT2S" profiles="urn:mpeg:dash:profile:isoff-live:2011">
            |<Period id="0" duration="PT60S">
            |<AdaptationSet mimeType="video/mp4" contentType="video">$drm$segments${video(720)}${video(360)}</AdaptationSet>
            |${audio("sv")}${audio("en")}
            |<AdaptationSet mimeType="text/vtt" contentType="text" lang="sv"><Role schemeIdUri="urn:mpeg:dash:role:2011" value="subtitle"/>
            |<Representation id="subtitles-sv" bandwidth="1000"><BaseURL>$baseUrl/subtitles/$id.sv.vtt</BaseURL></Representation></AdaptationSet>
            |</Period></MPD>""".trimMargin()
    }

    /** A season's episodes: listed ones (which may give their own number, null for a special), or episodeCount generated ones. */
    private fun episodesOf(se: JsonObject): List<JsonObject> =
        (se["episodes"]?.jsonArray?.map { it.jsonObject } ?: List(se.i("episodeCount") ?: 0) { o("title" to "Episode ${it + 1}") })
            .mapIndexed { n, e -> o("episodeNumber" to n + 1, "durationSeconds" to se.i("durationSeconds")) + e + o("id" to "${se.s("id")}-ep-${n + 1}") }

    private fun episode(e: JsonObject, sr: JsonObject) = o(
        "id" to e.s("id"), "episodeNumber" to e["episodeNumber"], "title" to e.s("title"), "isDrmProtected" to false,
        "isLiveContent" to false, "playableFrom" to playableFrom(e), "duration" to duration(e), "upsell" to upsell(e),
        "images" to o("main16x9" to img(e.s("id")!!, "16x9")), "series" to o("title" to sr.s("title")),
    )

    private fun card(m: JsonObject, isSeries: Boolean) = o(
        "id" to m.s("id"), "title" to m.s("title"), "slug" to m.s("id"),
        "images" to o("cover2x3" to img(m.s("id")!!, "2x3"), "main16x9" to img(m.s("id")!!, "16x9")),
        "synopsis" to o("brief" to m.s("brief")),
        if (isSeries) ("label" to o("recurringBroadcast" to m.s("label"))) else ("access" to o("hasAccess" to (m.s("upsellTier") == null))),
    )

    private fun images(id: String) = o("main16x9" to img(id, "16x9"), "poster2x3" to img(id, "2x3"), "logo" to img(id, "logo"))

    private fun seriesDetails(s: JsonObject) = o(
        "__typename" to "Series", "id" to s.s("id"), "title" to s.s("title"), "slug" to s.s("id"), "genres" to s["genres"],
        "category" to s.s("category"), "synopsis" to o("brief" to s.s("brief"), "long" to s.s("long")), "images" to images(s.s("id")!!),
        "label" to o("recurringBroadcast" to s.s("label")),
        "allSeasonLinks" to s.list("seasons").map { o("seasonId" to it.s("id"), "title" to it.s("title"), "numberOfEpisodes" to episodesOf(it).size) },
    )

    private fun movieDetails(m: JsonObject) = o(
        "__typename" to "Movie", "id" to m.s("id"), "title" to m.s("title"), "slug" to m.s("id"), "genres" to m["genres"],
        "productionYear" to (m.i("year") ?: JsonNull), "synopsis" to o("brief" to m.s("brief"), "long" to m.s("long")), "images" to images(m.s("id")!!),
        "video" to o("id" to m.s("id"), "isDrmProtected" to m.b("drm"), "isLiveContent" to m.b("live"), "duration" to duration(m),
            "access" to o("hasAccess" to (m.s("upsellTier") == null))),
        "duration" to duration(m), "playableFrom" to playableFrom(m), "upsell" to upsell(m),
        "ratings" to o("imdbRating" to m.s("imdbRating"), "tomatometerScore" to m.s("tomatometerScore")),
        "isGeoBlocked" to m.b("geoBlocked"), "isRental" to m.b("rental"),
        "cast" to m["cast"], "directors" to m["directors"], "producers" to m["producers"],
    )

    private fun playableFrom(m: JsonObject) = m.s("playableFrom")?.let { iso ->
        val t = Instant.parse(iso)
        o("isoString" to iso, "timestamp" to t.toEpochMilli(),
            "humanDateTime" to DateTimeFormatter.ofPattern("d MMM yyyy HH:mm", Locale.ENGLISH).withZone(ZoneOffset.UTC).format(t))
    }

    private fun duration(m: JsonObject) = m.i("durationSeconds")?.let { o("seconds" to it, "readableShort" to "${it / 60} min") }
    private fun upsell(m: JsonObject) = m.s("upsellTier")?.let { o("tierName" to it) }
    /**
     * No route serves /images/, so these URLs get 404, whereas the service's image links return
     * pictures.
     */
    private fun img(id: String, kind: String) = o("source" to "$baseUrl/images/$id-$kind.jpg")
    private fun data(vararg p: Pair<String, Any?>) = o("data" to o(*p))
    private fun status(code: Int) = MockResponse().setResponseCode(code)
    private fun json(code: Int, body: JsonObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.i(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
    private fun JsonObject.b(k: String) = s(k) == "true"
    private fun JsonObject.obj(k: String) = this[k] as? JsonObject
    private fun JsonObject.list(k: String) = this[k]?.jsonArray?.map { it.jsonObject } ?: emptyList()
    private operator fun JsonObject.plus(other: JsonObject) = JsonObject(this.toMap() + other)

    /** Builds a JSON object from Kotlin values (strings, numbers, booleans, lists, JSON); null leaves the key out. */
    private fun o(vararg p: Pair<String, Any?>): JsonObject = JsonObject(p.filter { it.second != null }.associate { it.first to el(it.second) })
    private fun el(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is List<*> -> JsonArray(v.map(::el))
        else -> error("not JSON: $v")
    }

    companion object {
        /** Refresh token of the catalogue's account "Viewer". */
        const val ACCOUNT_TOKEN = "rt-viewer-0001"
        private const val PROPERTY = "se.dradatec.apiBase"
    }
}
