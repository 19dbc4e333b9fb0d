/*
 * Fetches the home page's panel rows and exposes them, with loading and error flags, to the home
 * screen. Each load runs on viewModelScope, so it is cancelled when the ViewModel is cleared.
 */
package se.dradatec.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import se.dradatec.data.PanelRow
import se.dradatec.data.Tv4Api

/**
 * The start page: its panel list, each panel with its first page of cards. Loads on creation;
 * [load] reloads (the error screen's retry).
 */
class HomeViewModel(private val api: Tv4Api) : ViewModel() {

    private val _panels = MutableStateFlow<List<PanelRow>>(emptyList())
    val panels: StateFlow<List<PanelRow>> = _panels.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        load()
    }

    fun load() {
        // Rows already shown stay until the new ones replace them; the screen shows its loading
        // view only while there are none.
        _loading.value = true
        _error.value = null
        viewModelScope.launch {
            try {
                // The lists are keyed by panel id and by show id, so duplicates are dropped here.
                _panels.value = api.homePanelList().distinctBy { it.first }.map { (id, title) ->
                    PanelRow(id, title, api.panelContent(id).first.distinctBy { it.id })
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "Could not load the start page"
            } finally {
                _loading.value = false
            }
        }
    }
}
