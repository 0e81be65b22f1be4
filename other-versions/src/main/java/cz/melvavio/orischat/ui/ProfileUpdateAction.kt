/*
 * Sends the profile form's five text values to ApiClient.updateProfile as a suspend action. City,
 * region, birth date and message are trimmed before sending. On success the returned profile is
 * stored, editing is switched off and setReload gets the current reload value plus one. On failure
 * only the error state changes, so the editing flag and the typed values stay as they were.
 */
package cz.melvavio.orischat.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.UserProfile

internal class ProfileUpdateAction(
    private val api: ApiClient,
    private val genderState: MutableState<String>,
    private val cityState: MutableState<String>,
    private val regionState: MutableState<String>,
    private val birthDateState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val profileState: MutableState<UserProfile?>,
    private val editingState: MutableState<Boolean>,
    private val reloadState: MutableIntState,
    private val errorState: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // runCatching sends any exception from the update to onFailure, where a null message is
        // stored as an empty string.
        runCatching {
            api.updateProfile(
                genderText(genderState),
                cityText(cityState).trim(),
                regionText(regionState).trim(),
                birthDateText(birthDateState).trim(),
                messageText(messageState).trim(),
            )
        }.onSuccess { p ->
            setProfile(profileState, p)
            setEditing(editingState, false)
            setReload(reloadState, reload(reloadState) + 1)
        }.onFailure { e ->
            setError(errorState, e.message ?: "")
        }
    }
}
