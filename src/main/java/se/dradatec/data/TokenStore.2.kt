package se.dradatec.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The top-level delegate keeps one DataStore per process for the "tokens" file.
 */
internal val Context.tokenDataStore: DataStore<Preferences> by preferencesDataStore(name = "tokens")
