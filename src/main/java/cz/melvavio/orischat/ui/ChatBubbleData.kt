package cz.melvavio.orischat.ui

/**
 * A single chat message as drawn in a bubble; mine marks the user's own messages.
 */
private data class ChatBubbleData(
    val id: Long,
    val mine: Boolean,
    val author: String,
    val text: String,
    val time: String
)
