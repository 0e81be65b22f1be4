package cz.melvavio.orischat.ui

import cz.melvavio.orischat.data.ChatRoom
import cz.melvavio.orischat.data.ForumBoard
import cz.melvavio.orischat.data.ForumTopic
import cz.melvavio.orischat.data.FriendItem

/**
 * Screens of the extended navigation, including forum and profile views.
 */
private sealed interface ExtendedDestination {
    data object Home : ExtendedDestination
    data class RoomChat(val room: ChatRoom) : ExtendedDestination
    data class PrivateChat(val friend: FriendItem) : ExtendedDestination
    data class ForumBoardView(val board: ForumBoard) : ExtendedDestination
    /**
     * The topic view also keeps its board.
     */
    data class ForumTopicView(
        val board: ForumBoard,
        val topic: ForumTopic
    ) : ExtendedDestination
    /**
     * The username defaults to a placeholder title when no name is passed.
     */
    data class UserProfile(
        val userId: Int,
        val username: String = "Profil"
    ) : ExtendedDestination
    data class Gallery(
        val userId: Int,
        val username: String = "Fotogalerie"
    ) : ExtendedDestination
}
