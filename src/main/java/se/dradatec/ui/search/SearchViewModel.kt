package se.dradatec.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import se.dradatec.data.ShowCard
import se.dradatec.data.Tv4Api

/**
 * Live search across titles: the [query] is debounced and each distinct
 * value is looked up through [Tv4Api].
 */
class SearchViewModel(private val api: Tv4Api) : ViewModel() {

    val query = MutableStateFlow("")

    private val _results = MutableStateFlow<List<ShowCard>>(emptyList())
    val results: StateFlow<List<ShowCard>> = _results.asStateFlow()

    private val _searching = MutableStateFlow(false)
    val searching: StateFlow<Boolean> = _searching.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var searchJob: Job? = null

    init {
        // Only settled queries are searched: a value goes through 400 ms after the last edit, and
        // a value equal to the previous settled one is skipped.
        query
            .debounce(400)
            .distinctUntilChanged()
            .onEach { runSearch(it) }
            .launchIn(viewModelScope)
    }

    private fun runSearch(q: String) {
        // A newer query cancels the search still in flight, so an older answer can't replace its
        // results.
        searchJob?.cancel()
        // A blank query clears the results, the error and the searching flag without calling the
        // API.
        if (q.isBlank()) {
            _results.value = emptyList()
            _error.value = null
            _searching.value = false
            return
        }
        _searching.value = true
        _error.value = null
        searchJob = viewModelScope.launch {
            try {
                _results.value = api.search(q)
                // An empty result list also sets error, so the view can show a message instead of
                // a blank list.
                if (_results.value.isEmpty()) _error.value = "No results for \"$q\""
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _error.value = e.message ?: "Search failed"
            } finally {
                // A cancelled search leaves the flag to the query that replaced it.
                if (isActive) _searching.value = false
            }
        }
    }
}
