package se.dradatec.di

import android.content.Context

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

import se.dradatec.data.TokenStore
import se.dradatec.data.Tv4Api
import se.dradatec.data.WatchProgressStore

/** Liten manuell DI-container — tillräckligt för en enskild app-process. */
class AppContainer(context: Context) {
    /**
     * The property holds the application context, so the container never keeps an Activity alive
     * through it.
     */
    val context: Context = context.applicationContext

    /** App-wide scope: överlever Activity-restart (config-changes, rotation, etc.). */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * ignoreUnknownKeys lets responses carry extra fields without failing decoding.
     */
    val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * callTimeout caps the whole call at 60 s, on top of the connect and read limits.
     */
    val ok = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        // With the system property se.dradatec.apiBase set (e.g. "http://127.0.0.1:8080"), every
        // request goes to that base instead, keeping its path and query. It is read per request, as a
        // host may set it after the application has started.
        .addInterceptor { chain ->
            val base = System.getProperty("se.dradatec.apiBase")?.toHttpUrl()
                ?: return@addInterceptor chain.proceed(chain.request())
            val url = chain.request().url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }
        .build()
    val tokens = TokenStore(context)
    val progress = WatchProgressStore(context)
    /**
     * Initializers run in order, so api must come after ok, json and tokens.
     */
    val api = Tv4Api(ok, json, tokens)
}
