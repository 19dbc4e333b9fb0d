/*
 * Maps the activation endpoint's HTTP status for one code to an ActivationStatus, letting callers
 * poll until it leaves PENDING.
 */
package se.dradatec.data

import java.io.IOException
import okhttp3.Request

/** Polls the activation state of the given code. */
internal suspend fun Tv4Api.requestActivationStatus(code: String): Tv4Api.ActivationStatus {
    val req = Request.Builder()
        .url("https://activation.tv4.a2d.tv/v2/activation/$code")
        .get()
        .build()
    return try {
        ok.newCall(req).execute().use {
            when (it.code) {
                202 -> Tv4Api.ActivationStatus.PENDING        // not finished yet
                204 -> Tv4Api.ActivationStatus.COMPLETED
                404 -> Tv4Api.ActivationStatus.NOT_FOUND
                else -> throw IOException("Activation status HTTP ${it.code}")
            }
        }
    } catch (e: IOException) {
        // Unexpected status codes are thrown as IOException inside this try, so they surface as
        // the same PlaybackException as network failures.
        throw PlaybackException.Generic("Network error: ${e.message}", e)
    }
}
