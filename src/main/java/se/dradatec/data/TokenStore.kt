package se.dradatec.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.util.UUID

/**
 * The top-level delegate keeps one DataStore per process for the "tokens" file.
 */
internal val Context.tokenDataStore: DataStore<Preferences> by preferencesDataStore(name = "tokens")

/**
 * DataStore-backed token store.
 *
 * Holds:
 *  - the **refresh token**, entered once during pairing and persisted in DataStore;
 *  - a cached **access token** together with its absolute expiry time;
 *  - a per-install device id.
 */
class TokenStore(context: Context) {

    private val dataStore = context.tokenDataStore

    /**
     * Blank counts as absent, matching refreshToken().
     */
    val hasRefreshToken: Flow<Boolean> = dataStore.data.map { !it[Keys.REFRESH].isNullOrBlank() }

    /** Short prefix of the refresh token for display in Settings (not the whole secret). */
    val refreshTokenPreview: Flow<String?> = dataStore.data.map { it[Keys.REFRESH]?.take(12) }

    /** The stored refresh token, or null when none is stored or it is blank. */
    suspend fun refreshToken(): String? = dataStore.data.first()[Keys.REFRESH]?.takeIf { it.isNotBlank() }

    /** Save / replace the refresh token. Clears any cached access token. */
    suspend fun setRefreshToken(token: String) {
        dataStore.edit {
            // Trimmed so surrounding whitespace from entry is not stored; an all-blank value then
            // reads as no token.
            it[Keys.REFRESH] = token.trim()
            // A cached access token belongs to the previous refresh token, so it is dropped rather
            // than reused.
            it.remove(Keys.ACCESS)
            it.remove(Keys.ACCESS_EXPIRES)
        }
    }

    /**
     * Best-effort read of a previously cached access token. Returns null when none has been
     * cached. The expiry defaults to 0 when it is missing.
     */
    suspend fun cachedAccessToken(): Pair<String, Long>? {
        val snap = dataStore.data.first()
        val access = snap[Keys.ACCESS] ?: return null
        // 0 lies before any current time in ms, so an entry without expiry reads as already
        // expired.
        val expiresAtMs = snap[Keys.ACCESS_EXPIRES] ?: 0L
        return access to expiresAtMs
    }

    /**
     * Caches the access token in DataStore together with its absolute expiry time in ms.
     */
    suspend fun cacheAccessToken(token: String, expiresInSeconds: Long) {
        dataStore.edit {
            it[Keys.ACCESS] = token
            // Stores an absolute time so a later read needs no issue time: 3600 s cached at
            // 1,000,000 ms gives 4,600,000 ms.
            it[Keys.ACCESS_EXPIRES] = System.currentTimeMillis() + expiresInSeconds * 1000
        }
    }

    /** Wipes all stored values. */
    suspend fun clear() {
        // Also removes the device id, so the next deviceId() call generates a new one.
        dataStore.edit { it.clear() }
    }

    /** Stable per-install opaque device id, lazily generated. */
    suspend fun deviceId(): String {
        val existing = dataStore.data.first()[Keys.DEVICE_ID]
        if (existing != null) return existing
        val fresh = UUID.randomUUID().toString()
        dataStore.edit { it[Keys.DEVICE_ID] = fresh }
        return fresh
    }

    private object Keys {
        val REFRESH = stringPreferencesKey("refresh_token")
        val ACCESS = stringPreferencesKey("access_token")
        val ACCESS_EXPIRES = longPreferencesKey("access_expires_at_ms")
        val DEVICE_ID = stringPreferencesKey("device_id")
    }
}
