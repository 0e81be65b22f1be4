/*
 * Sends a denying decision for one access request; on success it calls reloadRoomAccess with the
 * shared states and then onChanged, and on failure it hands the exception message to
 * setRoomAccessError.
 */
package cz.melvavio.orischat.ui

import androidx.compose.runtime.MutableState
import cz.melvavio.orischat.data.RoomAccessClient
import cz.melvavio.orischat.data.RoomAccessRequest
import cz.melvavio.orischat.data.SecureChatRoom
import kotlinx.coroutines.CoroutineScope

internal class RoomAccessDenyBody(
    private val api: RoomAccessClient,
    private val room: SecureChatRoom,
    private val request: RoomAccessRequest,
    private val onChanged: () -> Unit,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val requests: MutableState<List<RoomAccessRequest>>,
    private val error: MutableState<String>,
) {
    suspend fun run() {
        runCatching {
            // False marks denial, and the approve body sends true with the same arguments; an
            // exception here is caught by runCatching, and a null message becomes an empty string.
            api.decideAccess(room.id, request.userId, false)
        }.onSuccess {
            reloadRoomAccess(scope, loading, api, room, requests, error)
            onChanged()
        }.onFailure { setRoomAccessError(error, it.message.orEmpty()) }
    }
}
