/*
 * Click handler bound to one room that passes it and the shared manage-room state to
 * setManageRoom.
 */
package cz.melvavio.orischat.ui

import androidx.compose.runtime.MutableState

import cz.melvavio.orischat.data.SecureChatRoom

internal class ManageRoomClick(
    private val room: SecureChatRoom,
    private val manageRoom: MutableState<SecureChatRoom?>,
) : (() -> Unit) {
    override fun invoke() = setManageRoom(manageRoom, room)
}
