package cz.melvavio.orischat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.ChatRoom
import cz.melvavio.orischat.data.FriendItem
import cz.melvavio.orischat.data.SessionUser
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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

/** How often an open chat asks the server for new messages. */
private const val CHAT_REFRESH_MS = 3_000L

@Composable
fun RoomChatScreen(padding: PaddingValues, user: SessionUser, room: ChatRoom) {
    val context = LocalContext.current
    val api = remember { ApiClient(context) }
    ChatLayout(
        padding,
        conversation = room.id,
        title = null,
        fetch = { api.roomMessages(room.id).map { ChatBubbleData(it.id, it.userId == user.id, it.username, it.message, it.createdAt) } },
        send = { api.sendRoomMessage(room.id, it) }
    ) { message ->
        ReportAction("room_message", message.id, "zprávu", compact = true)
    }
}

@Composable
fun PrivateChatScreen(padding: PaddingValues, user: SessionUser, friend: FriendItem, bubble: Boolean) {
    val context = LocalContext.current
    val api = remember { ApiClient(context) }
    // A bubble has no top bar, so the conversation names the friend itself.
    ChatLayout(
        padding,
        conversation = friend.id,
        title = friend.username.takeIf { bubble },
        fetch = {
            api.privateMessages(friend.id).map {
                val mine = it.senderId == user.id
                ChatBubbleData(it.id, mine, if (mine) user.username else friend.username, it.message, it.createdAt)
            }
        },
        send = { api.sendPrivateMessage(friend.id, it) }
    )
}

/**
 * The message list, newest at the bottom and refreshed while open, with the send field below it.
 * Blank text is not sent; the field clears after a successful send. Others' messages can carry an
 * extra action such as reporting. The list and its refresh follow the conversation (room or friend) shown.
 */
@Composable
private fun ChatLayout(
    padding: PaddingValues,
    conversation: Any,
    title: String?,
    fetch: suspend () -> List<ChatBubbleData>,
    send: suspend (String) -> Unit,
    othersAction: @Composable (ChatBubbleData) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    var messages by remember(conversation) { mutableStateOf<List<ChatBubbleData>>(emptyList()) }
    var error by remember(conversation) { mutableStateOf("") }
    var input by rememberSaveable { mutableStateOf("") }
    var sendError by remember { mutableStateOf("") }

    suspend fun load() {
        runCatching { fetch() }
            .onSuccess { messages = it; error = "" }
            .onFailure { error = it.message ?: "Zprávy se nepodařilo načíst." }
    }

    LaunchedEffect(conversation) {
        while (true) {
            load()
            delay(CHAT_REFRESH_MS)
        }
    }
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }

    Column(Modifier.padding(padding).fillMaxSize()) {
        if (title != null) Text(title, Modifier.padding(14.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(messages, key = { it.id }) { message -> ChatBubble(message, othersAction) }
        }
        (sendError.ifBlank { error }).takeIf { it.isNotBlank() }?.let {
            Text(it, Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.error)
        }
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(input, { input = it }, Modifier.weight(1f), label = { Text("Zpráva") }, maxLines = 4)
            Button(
                onClick = {
                    val text = input.trim()
                    scope.launch {
                        runCatching { send(text) }
                            .onSuccess { input = ""; sendError = ""; load() }
                            .onFailure { sendError = it.message ?: "Zprávu se nepodařilo odeslat." }
                    }
                },
                enabled = input.isNotBlank()
            ) { Text("Odeslat") }
        }
    }
}

@Composable
private fun ChatBubble(message: ChatBubbleData, othersAction: @Composable (ChatBubbleData) -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = if (message.mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .background(
                    if (message.mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                    RoundedCornerShape(14.dp)
                )
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            Text(message.author, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            Text(message.text)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(message.time, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                if (!message.mine) othersAction(message)
            }
        }
    }
}
