/*
 * Wraps the streaming service's auth, GraphQL and playback endpoints and turns their JSON replies
 * into the app's ShowCard, MediaDetails, EpisodeItem and PlaybackInfo values. Device sign-in runs
 * initializeActivation, then activationStatus polling, then exchangeActivation, which stores the
 * refresh token in the shared TokenStore. exchangeToken later trades that refresh token for an
 * access token cached in the same store. Catalogue calls go through gql and gqlRaw, which return
 * only the GraphQL data object, and the private JsonObject helpers read it leniently, giving null,
 * empty strings or empty lists for missing or mistyped fields. playback gets a bearer, retries
 * once after a forced refresh on 401, and maps status codes and error codes to PlaybackException
 * subtypes.
 */
package se.dradatec.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The TokenStore is the only state shared across calls: exchangeToken and exchangeActivation write
 * it, and the access-token lookup reads it.
 */
class Tv4Api(
    internal val ok: OkHttpClient,
    internal val json: Json,
    internal val tokens: TokenStore,
) {

    /**
     * Returns the cached token without a network call unless forceRefresh is set or it expires
     * within a minute. Returns null only when no refresh token is stored or the exchange fails.
     */
    suspend fun accessToken(forceRefresh: Boolean = false): String? = withContext(Dispatchers.IO) {
        resolveAccessToken(forceRefresh)
    }

    // Returns null when the exchange fails or the network is unreachable.
    internal suspend fun exchangeToken(refreshToken: String): String? = withContext(Dispatchers.IO) {
        // The grant always names the fixed profile "default" and sets is_child to false, whatever
        // the stored token belongs to.
        val body = buildJsonObject {
            put("grant_type", "refresh_token")
            put("refresh_token", refreshToken)
            put("profile_id", "default")
            put("is_child", false)
        }.toString().toRequestBody("application/json".toMediaType())
        val req = Request.Builder()
            .url("https://auth.tv4.a2d.tv/v2/auth/token")
            .header("client-name", "tv4-web")
            .post(body)
            .build()
        try {
            ok.newCall(req).execute().use { res ->
                if (!res.isSuccessful) return@withContext null
                // A missing body is parsed as an empty object, so it finds no access_token and
                // ends with null rather than throwing.
                val r = json.parseToJsonElement(res.body?.string() ?: "{}").jsonObject
                val access = r.str("access_token") ?: return@withContext null
                // The refresh token is replaced only when the response carries a new one;
                // otherwise the stored one stays in use. It goes first, as it drops the cached token.
                r.str("refresh_token")?.let { tokens.setRefreshToken(it) }
                // expires_in is taken in seconds as sent, defaulting to 3600 when the field is
                // absent; for example, expires_in 1800 caches the token with a 1800-second
                // lifetime.
                val ttl = r["expires_in"]?.jsonPrimitive?.long ?: 3600L
                tokens.cacheAccessToken(access, ttl)
                access
            }
        } catch (e: IOException) {
            null
        }
    }

    /**
     * The forced refresh means a still-cached token does not count: this is true only when a
     * stored refresh token exists and a fresh exchange succeeds right now.
     */
    suspend fun validateToken(): Boolean = accessToken(forceRefresh = true) != null

    /**
     * code is what the user types or scans, key goes back only in exchangeActivation, and
     * verificationUrl feeds qrUrlFor.
     */
    data class ActivationSession(val code: String, val key: String, val verificationUrl: String)

    /**
     * Uses the "tv4-titan-tv" client name and no variables. It throws IOException when the session
     * node, code or key is missing, but a missing verificationUrl falls back to a fixed address.
     */
    suspend fun initializeActivation(): ActivationSession {
        val data = gqlRaw(
            operation = "InitializeActivationV3",
            query = "mutation { initializeActivationV3 { code key verificationUrl } }",
            clientName = "tv4-titan-tv",
        )
        val node = data.obj("initializeActivationV3") ?: throw IOException("No activation session returned")
        val code = node.str("code") ?: throw IOException("Activation code missing")
        val key = node.str("key") ?: throw IOException("Activation key missing")
        val url = node.str("verificationUrl") ?: "https://aktivera.tv4play.se"
        return ActivationSession(code, key, url)
    }

    enum class ActivationStatus { PENDING, COMPLETED, NOT_FOUND }

    /**
     * The code is trimmed first, so a code copied with stray spaces or a trailing newline still
     * matches.
     */
    suspend fun activationStatus(code: String): ActivationStatus = withContext(Dispatchers.IO) {
        requestActivationStatus(code.trim())
    }

    /**
     * A 401 returns false so a caller can tell a rejected exchange apart from other failures.
     * Every other problem ends as PlaybackException.Generic with a "Network error:" prefix,
     * because the IOExceptions thrown inside the try are caught and rewrapped like real network
     * errors. That includes a non-2xx status and a reply without refresh_token.
     */
    suspend fun exchangeActivation(session: ActivationSession, deviceId: String): Boolean = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("activation_key", session.key)
            put("activation_code", session.code)
            put("device_id", deviceId)
        }.toString().toRequestBody("application/json".toMediaType())
        val req = Request.Builder()
            .url("https://auth.tv4.a2d.tv/v2/auth/activation")
            .header("Client-Name", "tv4-titan-tv")
            .post(body)
            .build()
        try {
            ok.newCall(req).execute().use { res ->
                if (res.code == 401) return@withContext false
                if (!res.isSuccessful) throw IOException("Activation exchange HTTP ${res.code}")
                val r = json.parseToJsonElement(res.body?.string() ?: "{}").jsonObject
                val rt = r.str("refresh_token") ?: throw IOException("No refresh token in activation response")
                // The refresh token is stored before any access token is cached, the same order
                // exchangeToken keeps. The access token in the reply is optional; without it the
                // store holds only the refresh token.
                tokens.setRefreshToken(rt)
                r.str("access_token")?.let {
                    val ttl = r["expires_in"]?.jsonPrimitive?.long ?: 3600L
                    tokens.cacheAccessToken(it, ttl)
                }
                true
            }
        } catch (e: IOException) {
            throw PlaybackException.Generic("Network error: ${e.message}", e)
        }
    }

    /**
     * Strips one trailing slash and appends the code unencoded; for example, "base/" with code
     * "AB12" gives "base/?code=AB12".
     */
    fun qrUrlFor(session: ActivationSession): String =
        session.verificationUrl.removeSuffix("/") + "/?code=" + session.code

    /**
     * Uses gqlRaw's default "tv4-web" client name; only initializeActivation passes a different
     * one.
     */
    private suspend fun gql(operation: String, query: String, variables: JsonObject?): JsonObject =
        gqlRaw(operation, query, variables)

    /**
     * Posts the query and variables and returns only the "data" object. Any non-2xx status, an
     * errors entry, or a response with no data, throws IOException.
     */
    private suspend fun gqlRaw(
        operation: String,
        query: String,
        variables: JsonObject? = null,
        clientName: String = "tv4-web",
    ): JsonObject = withContext(Dispatchers.IO) {
        runGraphQl(clientName, query, variables)
    }

    /**
     * Reads the first 40 items of the "start" page and keeps only MediaPanel entries that carry an
     * id. It returns (id, title) pairs in response order, with the title defaulting to "". A
     * missing page, content or items gives an empty list.
     */
    suspend fun homePanelList(): List<Pair<String, String>> {
        val data = gql("HomePage", """
            query HomePage(${'$'}pageId: ID!, ${'$'}input: PageContentInput!) {
              page(id: ${'$'}pageId) {
                content(input: ${'$'}input) {
                  items {
                    __typename
                    ... on MediaPanel { id title }
                  }
                }
              }
            }
        """.trimIndent(), buildJsonObject {
            put("pageId", "start")
            put("input", buildJsonObject { put("limit", 40); put("offset", 0) })
        })
        val content = data.obj("page")?.obj("content") ?: return emptyList()
        val items = content["items"]?.jsonArray ?: return emptyList()
        return items.mapNotNull { el ->
            val o = el.jsonObject
            if (o.str("__typename") != "MediaPanel") return@mapNotNull null
            val id = o.str("id") ?: return@mapNotNull null
            id to (o.str("title") ?: "")
        }
    }

    /**
     * Returns one page of cards together with the server's totalCount, not the page size, so
     * callers can step the offset. For example, limit 24 with offset 24 asks for items 25 to 48.
     */
    suspend fun panelContent(panelId: String, limit: Int = 24, offset: Int = 0): Pair<List<ShowCard>, Int> {
        val data = gql("PanelContent", """
            query PanelContent(${'$'}panelId: ID!, ${'$'}input: MediaPanelContentInput!) {
              panel(id: ${'$'}panelId) {
                __typename
                ... on MediaPanel {
                  id
                  title
                  content(input: ${'$'}input) {
                    pageInfo { totalCount }
                    items {
                      __typename
                      ... on MediaPanelSeriesItem {
                        series {
                          id title slug
                          images { cover2x3 { source } main16x9 { source } }
                          synopsis { brief }
                          label { airtime announcement recurringBroadcast }
                        }
                      }
                      ... on MediaPanelMovieItem {
                        movie {
                          id title slug
                          images { cover2x3 { source } main16x9 { source } }
                          synopsis { brief }
                          access { hasAccess }
                        }
                      }
                    }
                  }
                }
              }
            }
        """.trimIndent(), buildJsonObject {
            put("panelId", panelId)
            put("input", buildJsonObject { put("limit", limit); put("offset", offset) })
        })
        val panel = data.obj("panel") ?: return emptyList<ShowCard>() to 0
        val body = panel.obj("content") ?: return emptyList<ShowCard>() to 0
        // The total is 0 when pageInfo or totalCount is absent or not numeric.
        val total = body.obj("pageInfo")?.get("totalCount")?.jsonPrimitive?.longOrNull?.toInt() ?: 0
        // The total survives even when items is missing, so a caller can still see the panel's
        // size.
        val items = body["items"]?.jsonArray ?: return emptyList<ShowCard>() to total
        // Items that toShowCard rejects for lacking an id are dropped, so the list can be shorter
        // than limit.
        return items.mapNotNull { el -> el.jsonObject.toShowCard() } to total
    }

    /**
     * A single query covers both media kinds, and the __typename branch decides the result type. A
     * missing media node, or any typename other than Series or Movie, throws IOException.
     */
    suspend fun details(mediaId: String): MediaDetails {
        val data = gql("ContentDetails", """
            query ContentDetails(${'$'}programId: ID!) {
              media(id: ${'$'}programId) {
                __typename
                ... on Series {
                  id title slug genres category
                  synopsis { brief long }
                  images { main16x9 { source } poster2x3 { source } logo { source } }
                  label { airtime recurringBroadcast announcement }
                  allSeasonLinks { seasonId title numberOfEpisodes }
                }
                ... on Movie {
                  id title slug genres productionYear
                  synopsis { brief long }
                  images { main16x9 { source } poster2x3 { source } logo { source } }
                  video { id isDrmProtected isLiveContent duration { readableShort seconds } access { hasAccess } }
                  duration { readableShort seconds }
                  playableFrom { isoString humanDateTime timestamp }
                  upsell { tierName }
                  ratings { imdbRating tomatometerScore }
                  isGeoBlocked isRental cast directors producers
                }
              }
            }
        """.trimIndent(), buildJsonObject { put("programId", mediaId) })
        val media = data.obj("media") ?: throw IOException("Media not found")
        when (media.str("__typename")) {
            "Series" -> {
                // Seasons without a seasonId are skipped, and numberOfEpisodes becomes 0 when
                // absent or not numeric.
                val seasons = media["allSeasonLinks"]?.jsonArray?.mapNotNull { el ->
                    val o = el.jsonObject
                    val sid = o.str("seasonId") ?: return@mapNotNull null
                    SeasonLink(
                        seasonId = sid,
                        title = o.str("title") ?: "",
                        numberOfEpisodes = o["numberOfEpisodes"]?.jsonPrimitive?.longOrNull?.toInt() ?: 0,
                    )
                } ?: emptyList()
                // The id falls back to the requested mediaId when the reply omits it.
                return MediaDetails.SeriesDetails(
                    id = media.str("id") ?: mediaId,
                    title = media.str("title") ?: "",
                    genres = media.strings("genres"),
                    category = media.str("category"),
                    synopsisBrief = media.obj("synopsis")?.str("brief"),
                    synopsisLong = media.obj("synopsis")?.str("long"),
                    wide = media.img("images", "main16x9"),
                    poster = media.img("images", "poster2x3"),
                    logo = media.img("images", "logo"),
                    label = media.obj("label")?.let {
                        // Label preference: recurringBroadcast, then airtime, then announcement.
                        it.str("recurringBroadcast") ?: it.str("airtime") ?: it.str("announcement")
                    },
                    seasons = seasons,
                )
            }
            "Movie" -> {
                val playable = media.obj("playableFrom")
                // The raw playableFrom timestamp goes to EpisodeItem.isPlayableNow unchanged, and
                // null when absent.
                val ts = playable?.get("timestamp")?.jsonPrimitive?.longOrNull
                // JSON booleans are compared through str, so true or false become the strings
                // "true" and "false". locked is set only when hasAccess is explicitly false, so a
                // missing video or access node reads as unlocked. geoBlocked and rental are set
                // only when explicitly true.
                return MediaDetails.MovieDetails(
                    id = media.str("id") ?: mediaId,
                    title = media.str("title") ?: "",
                    genres = media.strings("genres"),
                    year = media["productionYear"]?.jsonPrimitive?.longOrNull?.toInt(),
                    synopsisBrief = media.obj("synopsis")?.str("brief"),
                    synopsisLong = media.obj("synopsis")?.str("long"),
                    wide = media.img("images", "main16x9"),
                    poster = media.img("images", "poster2x3"),
                    logo = media.img("images", "logo"),
                    durationSeconds = media.obj("duration")?.get("seconds")?.jsonPrimitive?.longOrNull,
                    durationReadable = media.obj("duration")?.str("readableShort"),
                    locked = media.obj("video")?.obj("access")?.str("hasAccess") == "false",
                    ratingDetails = media.obj("ratings")?.let {
                        // Both ratings stay as text, and each is null when absent.
                        MediaDetails.RatingDetails(it.str("imdbRating"), it.str("tomatometerScore"))
                    },
                    isPlayableNow = EpisodeItem.isPlayableNow(ts),
                    upsellTier = media.obj("upsell")?.str("tierName"),
                    playableFromHuman = playable?.str("humanDateTime"),
                    geoBlocked = media.str("isGeoBlocked") == "true",
                    rental = media.str("isRental") == "true",
                    cast = media.strings("cast"),
                    directors = media.strings("directors"),
                    producers = media.strings("producers"),
                )
            }
            else -> throw IOException("Unsupported media type ${media.str("__typename")}")
        }
    }

    /**
     * Gathers every episode of a season in ascending order, 50 per request. For example, with 120
     * episodes it asks at offsets 0, 50 and 100, and the third page returns 20 items with
     * hasNextPage false, so the loop stops with all 120.
     */
    suspend fun episodes(seasonId: String): List<EpisodeItem> {
        val all = mutableListOf<EpisodeItem>()
        var offset = 0
        while (true) {
            val data = gql("SeasonEpisodes", """
                query SeasonEpisodes(${'$'}seasonId: ID!, ${'$'}input: SeasonEpisodesInput!) {
                  season(id: ${'$'}seasonId) {
                    id
                    episodes(input: ${'$'}input) {
                      pageInfo { totalCount hasNextPage }
                      items {
                        id
                        episodeNumber
                        title
                        isDrmProtected
                        isLiveContent
                        playableFrom { isoString humanDateTime timestamp }
                        duration { readableShort seconds }
                        upsell { tierName }
                        images { main16x9 { source } }
                        series { title }
                      }
                    }
                  }
                }
            """.trimIndent(), buildJsonObject {
                put("seasonId", seasonId)
                put("input", buildJsonObject {
                    put("limit", 50)
                    put("offset", offset)
                    put("sortOrder", "ASC")
                })
            })
            // A missing season or episodes node throws on any page, and the episodes collected
            // from earlier pages are lost.
            val season = data.obj("season") ?: throw IOException("Season not found")
            val episodes = season.obj("episodes") ?: throw IOException("Season not found")
            val pageInfo = episodes.obj("pageInfo")
            // A missing items array counts as an empty page, which ends the loop below.
            val items = episodes["items"]?.jsonArray ?: emptyList()
            all += items.mapNotNull { it.jsonObject.toEpisode() }
            val hasNext = pageInfo?.str("hasNextPage") == "true"
            // Stopping on an empty page as well guards against an endless loop if the server keeps
            // reporting hasNextPage true while returning no items.
            if (!hasNext || items.isEmpty()) break
            // The offset advances by the raw item count, including items toEpisode dropped, so the
            // next page does not overlap the previous one.
            offset += items.size
        }
        return all
    }

    suspend fun search(query: String, limit: Int = 30): List<ShowCard> {
        // A blank query returns before any request is made.
        if (query.isBlank()) return emptyList()
        // Only one page is fetched: the offset is always 0, upsell results are excluded, and only
        // series and movies are requested.
        val data = gql("Search", """
            query Search(${'$'}q: String!, ${'$'}limit: Int!, ${'$'}offset: Int!) {
              listSearch(input: { query: ${'$'}q, limit: ${'$'}limit, offset: ${'$'}offset, includeUpsell: false, types: [SERIES, MOVIE] }) {
                pageInfo { totalCount hasNextPage }
                items {
                  __typename
                  ... on Series {
                    id title slug
                    images { cover2x3 { source } main16x9 { source } }
                  }
                  ... on Movie {
                    id title slug
                    images { cover2x3 { source } main16x9 { source } }
                  }
                }
              }
            }
        """.trimIndent(), buildJsonObject {
            put("q", query.trim())
            put("limit", limit)
            put("offset", 0)
        })
        val listSearch = data.obj("listSearch") ?: return emptyList()
        val items = listSearch["items"]?.jsonArray ?: return emptyList()
        // Search items are flat, with no series or movie wrapper, so toShowCard reads them
        // directly and decides isSeries from __typename.
        return items.mapNotNull { el -> el.jsonObject.toShowCard() }
    }

    suspend fun playback(videoId: String): PlaybackInfo = withContext(Dispatchers.IO) {
        // Without any token this fails with LoginRequired before a request is sent.
        var bearer = accessToken() ?: throw PlaybackException.LoginRequired("Sign in required: add your TV4 Play token under Settings.")
        // The fixed query string asks for HLS or DASH with Widevine DRM, describing a browser
        // client.
        val url = "https://playback2.a2d.tv/play/$videoId?" +
            "service=tv4play&device=browser&protocol=hls,dash&drm=widevine&browser=GoogleChrome" +
            "&capabilities=live-drm-adstitch-2,yospace3"

        suspend fun fetch(token: String): HttpResponse = fetchPlaybackResponse(url, token)

        var res = fetch(bearer)
        // Only one retry is made. A second 401 with a JSON body falls through to the generic HTTP
        // error below, and one without a JSON body ends as Unavailable.
        if (res.code == 401) {
            bearer = accessToken(forceRefresh = true)
                ?: throw PlaybackException.LoginRequired("Sign in required: add your TV4 Play token under Settings.")
            res = fetch(bearer)
        }

        // fetchPlaybackResponse leaves the body null when it is not a JSON object, so a non-JSON reply
        // ends here whatever its status code.
        val root = res.body ?: throw PlaybackException.Unavailable("Empty playback response")

        // LOGIN is checked before GEO, so an error code containing both gives LoginRequired. A
        // missing errorCode becomes "" and gives NotEntitled.
        if (res.code == 403) {
            val code = root.str("errorCode").orEmpty()
            val message = root.str("message") ?: "Access denied"
            throw when {
                code.contains("LOGIN") -> PlaybackException.LoginRequired(message)
                code.contains("GEO") -> PlaybackException.GeoBlocked("This content is only available in Sweden.")
                else -> PlaybackException.NotEntitled(message)
            }
        }
        // This must come before the catch-all check below, or these statuses would be reported as
        // generic errors.
        if (res.code == 404 || res.code == 410) {
            throw PlaybackException.Unavailable("This video is no longer available.")
        }
        if (res.code >= 400) {
            throw PlaybackException.Generic("Playback error HTTP ${res.code}")
        }

        // On a 2xx reply, missing metadata is treated as a generic fault, while a missing
        // playbackItem is read as no entitlement.
        val metadata = root.obj("metadata") ?: throw PlaybackException.Generic("No playback metadata")
        val item = root.obj("playbackItem")
            ?: throw PlaybackException.NotEntitled("You do not have access to this video.")
        val manifestUrl = item.str("manifestUrl") ?: throw PlaybackException.Unavailable("No stream manifest returned")
        // DASH is detected by ".mpd" anywhere in the URL; anything else is treated as not DASH.
        val isDash = manifestUrl.contains(".mpd")
        // As in details, these flags are true only for an explicit JSON true.
        val isDrm = metadata.str("isDrmProtected") == "true"
        val isLive = metadata.str("isLive") == "true"
        // The license URL may be nested at any depth inside playbackItem, so it is found by a
        // recursive search.
        val licenseUrl = findLicenseUrl(item)

        PlaybackInfo(
            videoId = videoId,
            manifestUrl = manifestUrl,
            manifestIsDash = isDash,
            isDrmProtected = isDrm,
            isLive = isLive,
            licenseUrl = licenseUrl,
            seriesTitle = metadata.str("seriesTitle"),
            title = metadata.str("title"),
            seasonNumber = metadata["seasonNumber"]?.jsonPrimitive?.longOrNull?.toInt(),
            episodeNumber = metadata["episodeNumber"]?.jsonPrimitive?.longOrNull?.toInt(),
            imageUrl = metadata.str("image"),
        )
    }

    /**
     * body is null whenever the reply was not a JSON object, while code is always the real HTTP
     * status.
     */
    data class HttpResponse(val code: Int, val body: JsonObject?)

    /**
     * Sends a GET with the bearer header. A malformed or non-object body becomes null through
     * runCatching, but IOExceptions from execute are not caught here.
     */
    private suspend fun fetchPlayback(url: String, bearer: String): HttpResponse = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url).header("Authorization", "Bearer $bearer").get().build()
        ok.newCall(req).execute().use { res ->
            val parsed = res.body?.string()?.let { txt ->
                runCatching { json.parseToJsonElement(txt).jsonObject }.getOrNull()
            }
            HttpResponse(res.code, parsed)
        }
    }

    /**
     * Returns text only for primitives: numbers give their digits, for example 7 gives "7", and
     * JSON null, objects and arrays give null.
     */
    internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    /**
     * Returns null for a missing key and for any non-object value, including JSON null, because
     * the cast failure is caught.
     */
    private fun JsonObject.obj(key: String): JsonObject? = runCatching { this[key]?.jsonObject }.getOrNull()
    /**
     * One non-primitive element, such as a nested object, makes the whole list empty rather than
     * just skipping that element.
     */
    private fun JsonObject.strings(key: String): List<String> =
        runCatching { this[key]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList() }.getOrElse { emptyList() }

    /**
     * Walks the given keys as nested objects and then reads "source"; for example, img("images",
     * "main16x9") reads images.main16x9.source. Any missing step gives null.
     */
    private fun JsonObject.img(vararg path: String): String? {
        var node: JsonObject = this
        for (seg in path) node = node.obj(seg) ?: return null
        return node.str("source")
    }

    /**
     * Searches depth first: it checks the node's own licenseUrl, then each child object in
     * iteration order, and the first match wins. Arrays are not searched, because their object
     * cast fails and they are skipped.
     */
    private fun findLicenseUrl(node: JsonObject): String? {
        node.str("licenseUrl")?.let { return it }
        for ((_, value) in node) {
            val v = runCatching { value.jsonObject }.getOrNull() ?: continue
            findLicenseUrl(v)?.let { return it }
        }
        return null
    }

    /**
     * Accepts both panel items, which wrap the media under "series" or "movie", and flat search
     * items. When both wrappers are present, series wins. Returns null when there is no id.
     */
    private fun JsonObject.toShowCard(): ShowCard? {
        val seriesObj = obj("series")
        val media = seriesObj ?: obj("movie") ?: this
        val id = media.str("id") ?: return null
        val isSeries = seriesObj != null || media.str("__typename") == "Series"
        val title = media.str("title") ?: ""
        // The poster prefers cover2x3 and falls back to poster2x3.
        val poster = media.img("images", "cover2x3") ?: media.img("images", "poster2x3")
        val landscape = media.img("images", "main16x9")
        val brief = media.obj("synopsis")?.str("brief")
        // Label preference matches details: recurringBroadcast, then airtime, then announcement.
        val label = media.obj("label")?.let { l ->
            listOfNotNull(
                l.str("recurringBroadcast"),
                l.str("airtime"),
                l.str("announcement"),
            ).firstOrNull()
        }
        val access = media.obj("access")
        // Only movie panel items request access, so series and search cards never need an upgrade
        // here.
        val needsUpgrade = access?.str("hasAccess") == "false"
        return ShowCard(id, title, isSeries, poster, landscape, brief, label, needsUpgrade)
    }

    /**
     * Only the id is required; every other field becomes null when missing, except title, which
     * defaults to "".
     */
    private fun JsonObject.toEpisode(): EpisodeItem? {
        val id = str("id") ?: return null
        val playable = obj("playableFrom")
        val ts = playable?.get("timestamp")?.jsonPrimitive?.longOrNull
        return EpisodeItem(
            id = id,
            episodeNumber = get("episodeNumber")?.jsonPrimitive?.longOrNull?.toInt(),
            title = str("title") ?: "",
            playableFromIso = playable?.str("isoString"),
            playableFromHuman = playable?.str("humanDateTime"),
            playableFromTimestamp = ts,
            durationSeconds = obj("duration")?.get("seconds")?.jsonPrimitive?.longOrNull,
            durationReadable = obj("duration")?.str("readableShort"),
            upsellTier = obj("upsell")?.str("tierName"),
            thumbnail = img("images", "main16x9"),
            seriesTitle = obj("series")?.str("title"),
        )
    }

    companion object {
        internal const val GRAPHQL_URL = "https://nordic-gateway.tv4.a2d.tv/graphql"
    }
}
