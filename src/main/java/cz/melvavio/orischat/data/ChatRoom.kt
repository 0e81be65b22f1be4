package cz.melvavio.orischat.data

/**
 * A room as the rooms list and the room chat show it.
 */
data class ChatRoom(
    val id: Int,
    val categoryId: Int,
    val name: String,
    val description: String,
    val icon: String,
    val roomType: String,
    val categoryName: String,
    val creatorName: String
)
