/*
 * Drives the app's sign-in flow and exposes it to the UI as three read-only state flows: the
 * session state, a busy flag and an error text. Construction immediately tries to restore a saved
 * session. Login, warning acknowledgement and logout then each move the session state on from
 * there. Both successful paths end in completeLogin, which chooses between a warnings state and
 * the logged-in state.
 */
package cz.melvavio.orischat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.ApiException
import cz.melvavio.orischat.data.AppPreferences
import cz.melvavio.orischat.data.SessionUser
import cz.melvavio.orischat.data.WarningItem
import cz.melvavio.orischat.notifications.MessagePollingService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = AppPreferences(application)
    private val api = ApiClient(application)

    private val _session = MutableStateFlow<SessionState>(SessionState.Loading)
    val session: StateFlow<SessionState> = _session.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    init {
        restoreSession()
    }

    fun clearError() {
        _error.value = ""
    }

    private fun restoreSession() {
        viewModelScope.launch {
            // With no stored token there is nothing to verify, so the state goes straight to
            // LoggedOut without a network call.
            if (prefs.token.isBlank()) {
                _session.value = SessionState.LoggedOut
                return@launch
            }

            // A stored token is checked by fetching the current user. Any failure, whether network
            // or rejection, clears the saved session and shows the logged-out state.
            runCatching { api.me() }
                .onSuccess { user -> completeLogin(user) }
                .onFailure {
                    prefs.clearSession()
                    _session.value = SessionState.LoggedOut
                }
        }
    }

    fun login(identity: String, password: String, serverUrl: String) {
        // Ignores new calls while a login or acknowledgement is already marked busy.
        if (_busy.value) return

        viewModelScope.launch {
            _busy.value = true
            _error.value = ""
            try {
                // The server URL is saved before the request, so it is kept even when the login
                // fails.
                prefs.serverUrl = serverUrl
                val user = api.login(identity.trim(), password)
                completeLogin(user)
            } catch (error: ApiException) {
                _error.value = error.message
                _session.value = SessionState.LoggedOut
            } catch (error: Exception) {
                _error.value = error.message ?: "Přihlášení se nezdařilo."
                _session.value = SessionState.LoggedOut
            } finally {
                _busy.value = false
            }
        }
    }

    private suspend fun completeLogin(user: SessionUser) {
        // A failure to load warnings counts as having none, so it never blocks login.
        val warnings = runCatching { api.warnings() }.getOrDefault(emptyList())
        _session.value = if (warnings.isNotEmpty()) {
            SessionState.Warnings(user, warnings)
        } else {
            SessionState.LoggedIn(user)
        }
    }

    fun acknowledgeWarning(warning: WarningItem) {
        if (_busy.value) return

        viewModelScope.launch {
            _busy.value = true
            _error.value = ""
            try {
                api.acknowledgeWarning(warning.id)
                // Reuses the user already held in state and only asks the server when the state
                // carries none. completeLogin then reloads the warnings. With two pending
                // warnings, acknowledging one leaves a Warnings state if the server still lists
                // the other.
                val user = when (val current = _session.value) {
                    is SessionState.Warnings -> current.user
                    is SessionState.LoggedIn -> current.user
                    else -> api.me()
                }
                completeLogin(user)
            } catch (error: Exception) {
                // The session state is left as it was on failure.
                _error.value = error.message ?: "Varování se nepodařilo potvrdit."
            } finally {
                _busy.value = false
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // Polling is stopped first, then the server logout runs, and only then is the state
            // set to LoggedOut.
            MessagePollingService.stop(getApplication())
            api.logout()
            _session.value = SessionState.LoggedOut
        }
    }
}
