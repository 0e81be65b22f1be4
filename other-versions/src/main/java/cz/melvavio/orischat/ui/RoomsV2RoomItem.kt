/*
 * Renders the room at a lazy-list index as a full-width card. The room, the open callback, the API
 * client, the user and every shared mutable state are handed unchanged to RoomsV2CardContent,
 * which builds the card's body. The item itself reads nothing from these states.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import cz.melvavio.orischat.data.RoomAccessClient
import cz.melvavio.orischat.data.SecureChatRoom
import cz.melvavio.orischat.data.SessionUser

import kotlinx.coroutines.CoroutineScope

class RoomsV2RoomItem(
    private val items: List<SecureChatRoom>,
    private val onOpenRoom: (SecureChatRoom) -> Unit,
    private val scope: CoroutineScope,
    private val api: RoomAccessClient,
    private val user: SessionUser,
    private val actionMessage: MutableState<*>,
    private val loading: MutableState<*>,
    private val categories: MutableState<*>,
    private val rooms: MutableState<*>,
    private val error: MutableState<*>,
    private val manageRoom: MutableState<SecureChatRoom?>,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val room = items[index]
        Card(modifier = Modifier.fillMaxWidth()) {
            RoomsV2CardContent(
                room, onOpenRoom, this@RoomsV2RoomItem.scope, api, user,
                actionMessage, loading, categories, rooms, error, manageRoom,
            )
        }
    }
}
