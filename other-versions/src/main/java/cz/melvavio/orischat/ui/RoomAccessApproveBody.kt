/*
 * Sends an approving decision for one access request; on success it calls reloadRoomAccess with
 * the shared states and then onChanged, and on failure it hands the exception message to
 * setRoomAccessError.
 */
package cz.melvavio.orischat.ui

import androidx.compose.runtime.MutableState
import cz.melvavio.orischat.data.RoomAccessClient
import cz.melvavio.orischat.data.RoomAccessRequest
import cz.melvavio.orischat.data.SecureChatRoom
import kotlinx.coroutines.CoroutineScope

internal class RoomAccessApproveBody(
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
            // True marks approval, and the deny body sends false with the same arguments; an
            // exception here is caught by runCatching, and a null message becomes an empty string.
            api.decideAccess(room.id, request.userId, true)
        }.onSuccess {
            reloadRoomAccess(scope, loading, api, room, requests, error)
            onChanged()
        }.onFailure { setRoomAccessError(error, it.message.orEmpty()) }
    }
}
