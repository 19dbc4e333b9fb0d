package se.dradatec.data

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.media3.common.C

import kotlinx.coroutines.flow.first

/**
 * The delegate keeps a single DataStore per process for this file name, so every store instance
 * shares the same data.
 */
private val Context.progressDataStore by preferencesDataStore(name = "watch_progress")

/**
 * Spår var användaren stoppat i varje videoId, lokalt i DataStore.
 *
 * Nyckelschema:
 *   pos_<videoId>  Long   sista kända position i millisekunder
 *   dur_<videoId>  Long   sista kända duration (sparas bara om den är > 0)
 */
class WatchProgressStore(context: Context) {
    private val dataStore = context.progressDataStore

    // The raw videoId is embedded in each key, so each video gets its own pair of entries in one
    // file.
    private fun posKey(videoId: String) = longPreferencesKey("pos_$videoId")
    private fun durKey(videoId: String) = longPreferencesKey("dur_$videoId")

    /** `null` om vi aldrig sparade någon position för den här videoId:t. */
    suspend fun progress(videoId: String): Pair<Long, Long>? {
        val prefs = dataStore.data.first()
        // Presence depends only on the position key, so a stored duration alone still yields null.
        val pos = prefs[posKey(videoId)] ?: return null
        // A position saved without a positive duration comes back paired with C_UNSET, so check
        // for it before computing fractions.
        val dur = prefs[durKey(videoId)] ?: C_UNSET
        return pos to dur
    }

    suspend fun save(videoId: String, positionMs: Long, durationMs: Long) {
        // Both keys change in one edit, so a read never sees half a save.
        dataStore.edit { prefs ->
            prefs[posKey(videoId)] = positionMs
            // Zero or negative durations are skipped, so an earlier positive duration stays.
            if (durationMs > 0) prefs[durKey(videoId)] = durationMs
        }
    }

    suspend fun clear(videoId: String) {
        dataStore.edit { prefs ->
            prefs.remove(posKey(videoId))
            prefs.remove(durKey(videoId))
        }
    }

    companion object {
        /** Duration när ingen sparats. */
        const val C_UNSET = C.TIME_UNSET
    }
}
