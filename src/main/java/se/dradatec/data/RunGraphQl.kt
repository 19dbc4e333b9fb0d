/*
 * Posts a GraphQL query as a JSON body and returns only the response's data object. An HTTP
 * failure, an unparseable body, any errors field or a missing data field is thrown as IOException,
 * with error messages joined by semicolons; nothing is wrapped in PlaybackException here.
 */
package se.dradatec.data

import java.io.IOException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun Tv4Api.runGraphQl(
    clientName: String,
    query: String,
    variables: JsonObject?,
): JsonObject {
    val payload = buildJsonObject {
        put("query", query)
        // When variables is null the key is left out, not sent as JSON null.
        if (variables != null) put("variables", variables)
    }
    val body = payload.toString().toRequestBody("application/json".toMediaType())

    val req = Request.Builder()
        .url(Tv4Api.GRAPHQL_URL)
        .header("Client-Name", clientName)
        .header("Client-Version", "5.4.0")
        .post(body)
        .build()

    ok.newCall(req).execute().use {
        // A missing body becomes an empty string, which then fails parsing as a bad response.
        val text = it.body?.string().orEmpty()
        if (!it.isSuccessful) throw IOException("GraphQL HTTP ${it.code}")
        val parsed = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: throw IOException("Bad GraphQL response")
        parsed["errors"]?.let { errs ->
            val msgs = errs.jsonArray.joinToString("; ") { e -> e.jsonObject.str("message") ?: "unknown error" }
            throw IOException(msgs)
        }
        return parsed["data"]?.jsonObject ?: throw IOException("GraphQL returned no data")
    }
}
