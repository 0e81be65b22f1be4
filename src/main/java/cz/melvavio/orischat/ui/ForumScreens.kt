/*
 * Three composable screens walk the forum. The home screen lists categories with their boards, the
 * board screen lists topics and creates new ones, and the topic screen lists posts and sends
 * replies. Each screen builds its own ApiClient from the context and keeps its data in remembered
 * Compose state. Loads start in LaunchedEffect, and the board and topic screens key theirs by id,
 * so opening a different board or topic loads it again. The board screen passes its MutableState
 * holders to top-level helpers: ReloadTopicsAction wraps reload, and submitNewTopic posts a topic,
 * then resets the form and calls reload. Failures become a message string shown in the error color
 * inside the list and are not rethrown.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.ForumBoard
import cz.melvavio.orischat.data.ForumOverview
import cz.melvavio.orischat.data.ForumPost
import cz.melvavio.orischat.data.ForumTopic
import cz.melvavio.orischat.data.SessionUser

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Forum categories, each with its boards; a board opens its topics. */
@Composable
fun ForumHomeScreen(padding: PaddingValues, onOpenBoard: (ForumBoard) -> Unit) {
    val context = LocalContext.current
    val api = remember { ApiClient(context) }
    // The overview starts with no categories, so only the heading shows until the fetch returns.
    var overview by remember { mutableStateOf(ForumOverview(emptyList(), emptyList())) }
    var error by remember { mutableStateOf("") }
    // The Unit key runs the fetch once each time the screen enters composition. runCatching turns
    // any thrown error into its message, and a null message falls back to the fixed text.
    LaunchedEffect(Unit) {
        runCatching { api.forumIndex() }
            .onSuccess { overview = it }
            .onFailure { error = it.message ?: "Fórum se nepodařilo načíst." }
    }
    LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Text("Fórum", style = MaterialTheme.typography.titleLarge) }
        if (error.isNotBlank()) item { Text(error, color = MaterialTheme.colorScheme.error) }
        // Each category gets a header item followed by its own boards, filtered by categoryId, so
        // a board whose categoryId matches no category is never listed. The "c" and "b" key
        // prefixes keep ids apart in one LazyColumn: category 3 and board 3 become "c3" and "b3".
        overview.categories.forEach { category ->
            item(key = "c${category.id}") {
                Text(category.name, fontWeight = FontWeight.Bold)
                if (category.description.isNotBlank()) Text(category.description, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            items(overview.boards.filter { it.categoryId == category.id }, key = { "b${it.id}" }) { board ->
                Card(onClick = { onOpenBoard(board) }, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp)) {
                        Text(board.name, fontWeight = FontWeight.Bold)
                        if (board.description.isNotBlank()) Text(board.description)
                    }
                }
            }
        }
    }
}

/** The board's topics, refresh and a new topic with its first post. */
@Composable
fun ForumBoardScreen(padding: PaddingValues, board: ForumBoard, onOpenTopic: (ForumTopic) -> Unit) {
    val context = LocalContext.current
    val api = remember { ApiClient(context) }
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    // The topic list is keyed on board.id, so a new board starts from an empty list. Loading,
    // error and the form fields have no key and carry over.
    val topics = remember(board.id) { mutableStateOf<List<ForumTopic>>(emptyList()) }
    val error = remember { mutableStateOf("") }
    val showCreate = remember { mutableStateOf(false) }
    val creating = remember { mutableStateOf(false) }
    val titleState = remember { mutableStateOf("") }
    val contentState = remember { mutableStateOf("") }
    // Remembered per board.id, so the action captures the current board. The same instance serves
    // the first load and the refresh button.
    val refresh = remember(board.id) { ReloadTopicsAction(scope, loading, api, board, topics, error) }
    // Runs on first composition and again whenever board.id changes.
    LaunchedEffect(board.id) { refresh() }

    // Dismissing only hides the dialog, so typed title and content stay for the next time it
    // opens.
    if (showCreate.value) {
        AlertDialog(
            onDismissRequest = { setShowCreate(showCreate, false) },
            confirmButton = {
                Button(
                    onClick = { scope.launch { submitNewTopic(creating, api, board, titleState.value, contentState.value, titleState, contentState, showCreate, scope, loading, topics, error) } },
                    enabled = !creating.value && titleState.value.isNotBlank() && contentState.value.isNotBlank()
                ) { Text("Založit") }
            },
            dismissButton = { TextButton(onClick = { setShowCreate(showCreate, false) }) { Text("Zrušit") } },
            title = { Text("Nové téma") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(titleState.value, { setTitle(titleState, it) }, Modifier.fillMaxWidth(), label = { Text("Název tématu") }, singleLine = true)
                    OutlinedTextField(contentState.value, { setContent(contentState, it) }, Modifier.fillMaxWidth(), label = { Text("První příspěvek") }, minLines = 3)
                }
            }
        )
    }
    LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = { setShowCreate(showCreate, true) }) { Text("Nové téma") }
                Spacer(Modifier.weight(1f))
                // The IconButton takes refresh directly, since ReloadTopicsAction is a () -> Unit.
                IconButton(onClick = refresh) { Icon(Icons.Default.Refresh, contentDescription = "Obnovit") }
            }
        }
        if (error.value.isNotBlank()) item { Text(error.value, color = MaterialTheme.colorScheme.error) }
        // Shown only when no load is running and the list is empty, which also covers a failed
        // first load.
        if (!loading.value && topics.value.isEmpty()) item { Text("Zatím tu nejsou žádná témata.") }
        items(topics.value, key = { it.id }) { topic ->
            Card(onClick = OpenTopicAction(onOpenTopic, topic), modifier = Modifier.fillMaxWidth()) {
                // TopicRowContent.invoke is an extension on ColumnScope, so with supplies the
                // Card's column scope as its receiver.
                with(TopicRowContent(topic)) { invoke() }
            }
        }
    }
}

/** The topic's posts and a reply; a locked topic takes no reply. */
@Composable
fun ForumTopicScreen(padding: PaddingValues, user: SessionUser, topic: ForumTopic, onOpenProfile: (Int) -> Unit) {
    val context = LocalContext.current
    val api = remember { ApiClient(context) }
    val scope = rememberCoroutineScope()
    // Posts reset when topic.id changes. Reply and error have no key and carry over.
    var posts by remember(topic.id) { mutableStateOf<List<ForumPost>>(emptyList()) }
    var reply by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // A successful load replaces the whole list. A failure keeps the current posts and sets the
    // message, and a later successful load does not clear it.
    fun load() {
        scope.launch {
            runCatching { api.forumPosts(topic.id) }
                .onSuccess { posts = it }
                .onFailure { error = it.message ?: "Příspěvky se nepodařilo načíst." }
        }
    }
    LaunchedEffect(topic.id) { load() }
    LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        items(posts, key = { it.id }) { post ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The author line is clickable and passes the post's userId to onOpenProfile.
                    Text(
                        "${post.username} · ${post.role}",
                        Modifier.clickable { onOpenProfile(post.userId) },
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary
                    )
                    Text(post.createdAt, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(post.content)
                }
            }
        }
        if (error.isNotBlank()) item { Text(error, color = MaterialTheme.colorScheme.error) }
        item {
            // The lock flag comes from the topic passed in and is not read again after loading
            // posts.
            if (topic.isLocked) {
                Text("Téma je uzamčené, nelze na něj odpovídat.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(reply, { reply = it }, Modifier.fillMaxWidth(), label = { Text("Odpověď jako ${user.username}") }, minLines = 3)
                    Button(
                        onClick = {
                            scope.launch {
                                // On success the reply and error are cleared and posts reload, so
                                // the new post appears. On failure the typed reply stays for
                                // another try.
                                runCatching { api.replyForum(topic.id, reply) }
                                    .onSuccess { reply = ""; error = ""; load() }
                                    .onFailure { error = it.message ?: "Odpověď se nepodařilo odeslat." }
                            }
                        },
                        enabled = reply.isNotBlank()
                    ) { Text("Odpovědět") }
                }
            }
        }
    }
}

/** Reloads the board's topics; a failure keeps the list and shows its message. */
internal fun reload(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    api: ApiClient,
    board: ForumBoard,
    topics: MutableState<List<ForumTopic>>,
    error: MutableState<String>,
) {
    // Set before launching, so the empty-state text hides at once.
    loading.value = true
    scope.launch {
        // Success replaces the list and clears any earlier message.
        runCatching { api.forumTopics(board.id) }
            .onSuccess { topics.value = it; setError(error, "") }
            .onFailure { setError(error, it.message ?: "Témata se nepodařilo načíst.") }
        // Runs after either branch, because runCatching keeps the exception from escaping the
        // coroutine.
        loading.value = false
    }
}

/**
 * These one-line setters let the top-level helpers write into the screen's state holders.
 */
private fun setCreating(creating: MutableState<Boolean>, value: Boolean) { creating.value = value }
private fun setTitle(title: MutableState<String>, value: String) { title.value = value }
private fun setContent(content: MutableState<String>, value: String) { content.value = value }
private fun setShowCreate(showCreate: MutableState<Boolean>, value: Boolean) { showCreate.value = value }
private fun setError(error: MutableState<String>, value: String) { error.value = value }

/**
 * Creates a topic with its first post. While the call runs, creating stays true, which keeps the
 * confirm button disabled. On failure the dialog stays open with the text kept, and the message is
 * set on the list behind it.
 */
internal suspend fun submitNewTopic(
    creating: MutableState<Boolean>,
    api: ApiClient,
    board: ForumBoard,
    topicTitle: String,
    topicContent: String,
    titleState: MutableState<String>,
    contentState: MutableState<String>,
    showCreate: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    topics: MutableState<List<ForumTopic>>,
    error: MutableState<String>,
) {
    setCreating(creating, true)
    runCatching { api.createForumTopic(board.id, topicTitle, topicContent) }
        .onSuccess {
            // Clearing the fields and hiding the dialog happen only after the server accepted the
            // topic.
            setTitle(titleState, "")
            setContent(contentState, "")
            setShowCreate(showCreate, false)
            // reload launches a new coroutine and returns at once, so this function finishes
            // before the list is refreshed.
            reload(scope, loading, api, board, topics, error)
        }
        .onFailure {
            setError(error, it.message ?: "Téma se nepodařilo založit.")
        }
    // Reached after both outcomes, which re-enables the confirm button.
    setCreating(creating, false)
}
