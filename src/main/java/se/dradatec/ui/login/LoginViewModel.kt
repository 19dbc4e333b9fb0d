/*
 * Runs a device-code sign-in: it requests an activation session, shows its QR link and code, polls
 * the code's status every three seconds and, once the code is completed, exchanges the session for
 * tokens. Progress goes out as one UiState flow, moving from Starting through Waiting and
 * Exchanging to Success or Failed. start, the poll loop and onCleared share one job handle, so
 * only the latest session is polled and clearing the view model stops it. hasToken passes the
 * token store's refresh-token flag straight through.
 */
package se.dradatec.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import se.dradatec.data.Tv4Api
import se.dradatec.di.AppContainer

class LoginViewModel(private val app: AppContainer) : ViewModel() {

    /**
     * Waiting and Exchanging both carry the QR link and code, so the screen can keep showing them
     * while the exchange runs.
     */
    sealed interface UiState {
        data object Starting : UiState
        data class Waiting(val qrUrl: String, val code: String) : UiState
        data class Exchanging(val qrUrl: String, val code: String) : UiState
        data object Success : UiState
        data class Failed(val message: String) : UiState
    }

    private val _state = MutableStateFlow<UiState>(UiState.Starting)
    val state: StateFlow<UiState> = _state.asStateFlow()

    val hasToken: Flow<Boolean> = app.tokens.hasRefreshToken

    /**
     * Holds the start coroutine until poll replaces it with the loop's own job, so cancelling it
     * stops whichever stage is running.
     */
    private var pollJob: Job? = null

    /**
     * Sign-in begins as soon as the view model is created; calling start again requests a fresh
     * code.
     */
    init {
        start()
    }

    fun start() {
        // Stops the poll loop for an earlier code, or its session request still in flight, before a
        // new session is requested.
        pollJob?.cancel()
        _state.value = UiState.Starting
        pollJob = viewModelScope.launch {
            try {
                val session = app.api.initializeActivation()
                val url = app.api.qrUrlFor(session)
                _state.value = UiState.Waiting(url, session.code)
                poll(session)
            } catch (e: Exception) {
                // A request cancelled by a newer start leaves the state to that one.
                if (isActive) _state.value = UiState.Failed(e.message ?: "Could not start sign-in")
            }
        }
    }

    private fun poll(session: Tv4Api.ActivationSession) {
        pollJob = viewModelScope.launch {
            // The deadline is ten minutes (10 × 60,000 ms) after polling begins, and it is checked
            // only after a status check finishes.
            val deadline = System.currentTimeMillis() + 10 * 60_000
            // Counts status checks that threw in a row; only a PENDING first reply resets it to 0.
            var consecutiveErrors = 0
            while (isActive) {
                delay(3_000)
                val status = try {
                    app.api.activationStatus(session.code)
                } catch (_: Throwable) {
                    consecutiveErrors++
                    if (consecutiveErrors >= 8) {
                        _state.value = UiState.Failed("Connection problem — try a new code.")
                        return@launch
                    }
                    // After repeated failed checks, try the exchange directly: a
                    // successful exchange ends the poll, a failed one stays silent
                    // and polling carries on.
                    if (consecutiveErrors >= 2 && probeExchange(session)) return@launch
                    if (System.currentTimeMillis() > deadline) {
                        _state.value = UiState.Failed("Sign-in timed out — generate a new code.")
                        return@launch
                    }
                    // Skips the status handling below, since the deadline was already checked in
                    // this branch.
                    continue
                }
                when (status) {
                    Tv4Api.ActivationStatus.PENDING -> consecutiveErrors = 0   // keep waiting
                    Tv4Api.ActivationStatus.NOT_FOUND -> {
                        // Confirm NOT_FOUND with one more check before failing.
                        delay(3_000)
                        val retry = try {
                            app.api.activationStatus(session.code)
                        } catch (_: Throwable) {
                            null
                        }
                        // A retry that throws becomes null and falls into the else branch, so it
                        // fails as expired just like a second NOT_FOUND.
                        when (retry) {
                            Tv4Api.ActivationStatus.COMPLETED -> {
                                markExchanging(session)
                                exchange(session, reportFailure = true)
                                return@launch
                            }
                            Tv4Api.ActivationStatus.PENDING -> Unit  // keep polling
                            else -> {
                                _state.value = UiState.Failed("The code expired — generate a new one.")
                                return@launch
                            }
                        }
                    }
                    Tv4Api.ActivationStatus.COMPLETED -> {
                        markExchanging(session)
                        exchange(session, reportFailure = true)
                        return@launch
                    }
                }
                // Reached after a PENDING reply or a confirmed PENDING retry; the retry path adds
                // three more seconds before this check.
                if (System.currentTimeMillis() > deadline) {
                    _state.value = UiState.Failed("Sign-in timed out — generate a new code.")
                    return@launch
                }
            }
        }
    }

    private fun markExchanging(session: Tv4Api.ActivationSession) {
        // Keeps the QR link from the current state, falling back to an empty string when the state
        // is neither Waiting nor Exchanging.
        val qr = (_state.value as? UiState.Waiting)?.qrUrl
            ?: (_state.value as? UiState.Exchanging)?.qrUrl ?: ""
        _state.value = UiState.Exchanging(qr, session.code)
    }

    /**
     * Attempts the token exchange quietly. Returns true and sets Success only when
     * it succeeded; on failure the state is left untouched.
     */
    private suspend fun probeExchange(session: Tv4Api.ActivationSession): Boolean {
        // A thrown exception becomes false here, the same as a rejected exchange, so a failed
        // probe never changes the state.
        val ok = runCatching {
            app.api.exchangeActivation(session, app.tokens.deviceId())
        }.getOrDefault(false)
        if (ok) _state.value = UiState.Success
        return ok
    }

    /**
     * A false result always becomes Failed, while reportFailure decides whether a thrown error
     * does too; every call here passes true.
     */
    private suspend fun exchange(session: Tv4Api.ActivationSession, reportFailure: Boolean) {
        try {
            val ok = app.api.exchangeActivation(session, app.tokens.deviceId())
            _state.value = if (ok) UiState.Success
            else UiState.Failed("TV4 did not accept the activation. Try a new code.")
        } catch (e: Exception) {
            if (reportFailure) _state.value = UiState.Failed(e.message ?: "Token exchange failed")
        }
    }

    override fun onCleared() {
        // Cancels whichever start or poll job is current, so the loop stops polling once the
        // screen's view model is cleared.
        pollJob?.cancel()
        super.onCleared()
    }
}
