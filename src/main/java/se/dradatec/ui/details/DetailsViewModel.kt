/*
 * Holds one details page's state as separate StateFlows: the loaded details, episodes keyed by
 * season id, the selected season, the last error and a loading flag. load fetches the details and,
 * for a series, hands over to selectSeason, which also serves the screen's season picker. Both
 * methods report failures through the same error flow, so an episodes failure shows just like a
 * details failure.
 */
package se.dradatec.ui.details

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import se.dradatec.data.EpisodeItem
import se.dradatec.data.MediaDetails
import se.dradatec.data.Tv4Api

/**
 * Loads the details of [mediaId]; for a series also the episodes of the selected season, each
 * season fetched once and kept by season id.
 */
class DetailsViewModel(private val api: Tv4Api, private val mediaId: String) : ViewModel() {

    /**
     * Null until a load succeeds; a failed reload keeps the last details.
     */
    private val _details = MutableStateFlow<MediaDetails?>(null)
    val details: StateFlow<MediaDetails?> = _details.asStateFlow()

    /**
     * A season's key appears only when its episodes arrive, so a missing key means the season is
     * not loaded yet.
     */
    private val _episodes = MutableStateFlow<Map<String, List<EpisodeItem>>>(emptyMap())
    val episodes: StateFlow<Map<String, List<EpisodeItem>>> = _episodes.asStateFlow()

    /**
     * Empty until a series has loaded; load reads it to decide whether to pick the first season.
     */
    private val _selectedSeason = MutableStateFlow("")
    val selectedSeason: StateFlow<String> = _selectedSeason.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /** Seasons whose episodes are loaded or on their way; a failed one may be asked for again. */
    private val requested = mutableSetOf<String>()

    fun load() {
        // load is also called for a retry. Clearing the error before the new attempt lets the
        // screen leave its error state.
        _loading.value = true
        _error.value = null
        viewModelScope.launch {
            try {
                val d = api.details(mediaId)
                _details.value = d
                // A series starts on its first season; a season already chosen is kept on reload.
                if (d is MediaDetails.SeriesDetails) {
                    (_selectedSeason.value.ifEmpty { d.seasons.firstOrNull()?.seasonId })?.let { selectSeason(it) }
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "Could not load details"
            } finally {
                _loading.value = false
            }
        }
    }

    fun selectSeason(seasonId: String) {
        _selectedSeason.value = seasonId
        // add returns false for a season already loaded or loading, so selecting it again only
        // changes the selection. For example, a reload that re-picks season s1 fetches nothing.
        if (!requested.add(seasonId)) return
        viewModelScope.launch {
            try {
                // api.episodes follows every page, so a long season arrives whole.
                _episodes.value = _episodes.value + (seasonId to api.episodes(seasonId))
            } catch (e: Exception) {
                // Forgetting the season lets the next selectSeason for it try again.
                requested -= seasonId
                _error.value = e.message ?: "Could not load episodes"
            }
        }
    }
}
