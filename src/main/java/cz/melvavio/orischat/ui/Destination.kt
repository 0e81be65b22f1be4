/*
 * Sealed set of screens: home, a room chat carrying its ChatRoom, or a private chat carrying its
 * FriendItem.
 */
package cz.melvavio.orischat.ui

import cz.melvavio.orischat.data.ChatRoom
import cz.melvavio.orischat.data.FriendItem

private sealed interface Destination {
    data object Home : Destination
    data class RoomChat(val room: ChatRoom) : Destination
    data class PrivateChat(val friend: FriendItem) : Destination
}
