/*
 * Sends an authorized GET and returns the status code with the body parsed as a JSON object, so
 * callers judge non-2xx codes themselves; only transport failures become a PlaybackException.
 */
package se.dradatec.data

import java.io.IOException
import kotlinx.serialization.json.jsonObject
import okhttp3.Request

/** GET with a bearer token; non-2xx responses are returned rather than thrown. */
internal suspend fun Tv4Api.fetchPlaybackResponse(url: String, bearer: String): Tv4Api.HttpResponse {
    val req = Request.Builder()
        .url(url)
        .header("Authorization", "Bearer $bearer")
        .get()
        .build()
    return try {
        ok.newCall(req).execute().use {
            val body = it.body?.string()
            // A missing or non-object body gives null instead of an exception, so error responses
            // still report their code.
            val obj = body?.let { s -> runCatching { json.parseToJsonElement(s).jsonObject }.getOrNull() }
            Tv4Api.HttpResponse(it.code, obj)
        }
    } catch (e: IOException) {
        throw PlaybackException.Generic("Network error: ${e.message}", e)
    }
}
