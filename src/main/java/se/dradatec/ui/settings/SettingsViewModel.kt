package se.dradatec.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import se.dradatec.di.AppContainer

/**
 * Tracks the stored refresh token: saves it, validates it against the API
 * and clears it.
 */
class SettingsViewModel(private val container: AppContainer) : ViewModel() {

    sealed interface TokenState {
        data object Unknown : TokenState
        data object Checking : TokenState
        data object Valid : TokenState
        data object NotSet : TokenState
        data class Invalid(val reason: String) : TokenState
    }

    val tokenState = MutableStateFlow<TokenState>(TokenState.Unknown)
    val busy = MutableStateFlow(false)

    init {
        refreshState()
    }

    private fun refreshState() {
        viewModelScope.launch {
            // Follows the stored flag, so a token stored or removed elsewhere (QR sign-in) shows here.
            container.tokens.hasRefreshToken.collect { hasToken ->
                // A stored token counts as Valid only while the state is Unknown or NotSet, so a
                // result already set by validate is kept.
                if (!hasToken) tokenState.value = TokenState.NotSet
                else if (tokenState.value == TokenState.Unknown || tokenState.value == TokenState.NotSet) {
                    tokenState.value = TokenState.Valid
                }
            }
        }
    }

    fun saveToken(token: String) {
        viewModelScope.launch {
            busy.value = true
            container.tokens.setRefreshToken(token)
            validate().join()
            busy.value = false
        }
    }

    fun validate(): Job {
        return viewModelScope.launch {
            busy.value = true
            tokenState.value = TokenState.Checking
            val ok = container.api.validateToken()
            // A false result from validateToken maps to Invalid, with a message asking for a new
            // login.
            tokenState.value = if (ok) TokenState.Valid
            else TokenState.Invalid("Token rejected — scan the QR code again for a fresh login.")
            busy.value = false
        }
    }

    fun clearToken() {
        viewModelScope.launch {
            container.tokens.clear()
            // Set directly to NotSet instead of reading the store again.
            tokenState.value = TokenState.NotSet
        }
    }
}
