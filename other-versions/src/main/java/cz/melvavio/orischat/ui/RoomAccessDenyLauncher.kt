/*
 * Wraps the deny action as a () -> Unit callback, so it can be passed wherever a plain click
 * handler is expected.
 */
package cz.melvavio.orischat.ui

import androidx.compose.runtime.MutableState
import cz.melvavio.orischat.data.RoomAccessClient
import cz.melvavio.orischat.data.RoomAccessRequest
import cz.melvavio.orischat.data.SecureChatRoom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RoomAccessDenyLauncher(
    private val scope: CoroutineScope,
    private val api: RoomAccessClient,
    private val room: SecureChatRoom,
    private val request: RoomAccessRequest,
    private val onChanged: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val requests: MutableState<List<RoomAccessRequest>>,
    private val error: MutableState<String>,
) : () -> Unit {
    /**
     * Returns at once, and each call launches its own coroutine, so two quick calls send two
     * decisions.
     */
    override fun invoke() {
        scope.launch {
            // A new body is built on every launch with the same scope and states.
            RoomAccessDenyBody(api, room, request, onChanged, scope, loading, requests, error).run()
        }
    }
}
