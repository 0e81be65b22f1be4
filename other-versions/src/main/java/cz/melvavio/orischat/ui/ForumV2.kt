/*
 * Shows a three-level forum in Compose: the boards grouped by category, the topics of one board,
 * and the posts of one topic with a reply box, plus a dialog for starting a new topic. All screen
 * state lives in this one composable, and the level drawn is picked by which selection is
 * non-null, with the topic checked before the board. Network work runs through ApiClient in
 * coroutines from the composition's scope. The three loader functions at the bottom get setter
 * lambdas for the state they update, and all levels share one loading flag and one error string.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.ForumBoard
import cz.melvavio.orischat.data.ForumCategory
import cz.melvavio.orischat.data.ForumPost
import cz.melvavio.orischat.data.ForumTopic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ForumV2Screen(padding: PaddingValues) {
    val context = LocalContext.current
    // Keyed on the context, so a new client is built only when the context changes; it is handed
    // the application context rather than the composable's own.
    val client = remember(context) { ApiClient(context.applicationContext) }
    // Coroutines launched here are cancelled when this composable leaves the composition, which
    // also stops any load still in flight.
    val scope = rememberCoroutineScope()

    var categories by remember { mutableStateOf<List<ForumCategory>>(emptyList()) }
    var boards by remember { mutableStateOf<List<ForumBoard>>(emptyList()) }
    var selectedBoard by remember { mutableStateOf<ForumBoard?>(null) }
    var selectedTopic by remember { mutableStateOf<ForumTopic?>(null) }
    var topics by remember { mutableStateOf<List<ForumTopic>>(emptyList()) }
    var posts by remember { mutableStateOf<List<ForumPost>>(emptyList()) }
    // Only the three typed texts use rememberSaveable and survive state restoration; selection,
    // lists and flags restart from their initial values.
    var reply by rememberSaveable { mutableStateOf("") }
    var showNewTopic by remember { mutableStateOf(false) }
    var newTitle by rememberSaveable { mutableStateOf("") }
    var newBody by rememberSaveable { mutableStateOf("") }
    // Starts true so the index level shows a spinner from the first frame, before the initial load
    // has begun.
    var loading by remember { mutableStateOf(true) }
    var sending by remember { mutableStateOf(false) }
    // One error string serves every level and the dialog; each successful load or send clears it,
    // so a message from one level can show on another until then.
    var error by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf("") }
    var me by remember { mutableIntStateOf(0) }

    // Runs once on entering composition, but the load is launched in the screen scope, not in the
    // effect's own coroutine.
    LaunchedEffect(Unit) { loadIndex(scope, { loading = it }, client, { me = it }, { categories = it }, { boards = it }, { error = it }) }

    // The dialog is drawn on top of whichever level is showing, and only while a board is
    // selected.
    if (showNewTopic && selectedBoard != null) {
        // A delegated state property can't be smart-cast, so the board is read into a local for
        // use in the lambdas below.
        val board = selectedBoard ?: return
        AlertDialog(
            onDismissRequest = { if (!sending) showNewTopic = false },
            title = { Text("Nové téma v ${board.name}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(
                        value = newTitle,
                        onValueChange = { if (it.length <= 180) newTitle = it },
                        label = { Text("Název tématu") },
                        singleLine = true,
                        supportingText = { Text("${newTitle.length}/180") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = newBody,
                        onValueChange = { if (it.length <= 12000) newBody = it },
                        label = { Text("První příspěvek") },
                        supportingText = { Text("${newBody.length}/12000") },
                        modifier = Modifier.fillMaxWidth(),
                        maxLines = 12,
                        minLines = 5
                    )
                    // The dialog shows the shared error too; the "Nové téma" button clears it
                    // before opening, so only create failures appear here.
                    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                Button(
                    enabled = !sending && newTitle.trim().isNotEmpty() && newBody.trim().isNotEmpty(),
                    onClick = {
                        sending = true
                        error = ""
                        scope.launch {
                            try {
                                // If this throws, the typed fields are kept and the dialog stays
                                // open with the error shown.
                                client.createForumTopic(board.id, newTitle, newBody)
                                newTitle = ""
                                newBody = ""
                                showNewTopic = false
                                // The topic reload is launched as a separate coroutine and not
                                // awaited, so sending goes back to false before the new list
                                // arrives.
                                loadTopics(scope, { loading = it }, client, { topics = it }, { error = it }, board)
                            } catch (e: Throwable) {
                                error = e.message ?: "Téma se nepodařilo vytvořit."
                            }
                            // Reached after success and after a caught failure, because the catch
                            // block doesn't rethrow.
                            sending = false
                        }
                    }
                ) { if (sending) CircularProgressIndicator(strokeWidth = 2.dp) else Text("Vytvořit téma") }
            },
            dismissButton = { TextButton(onClick = { showNewTopic = false }, enabled = !sending) { Text("Zrušit") } }
        )
    }

    when {
        // The board stays selected while a topic is open, so this branch must come first, and
        // "Zpět" then falls back to that board's list.
        selectedTopic != null -> {
            val topic = selectedTopic ?: return
            Column(Modifier.padding(padding).fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Clearing the posts keeps the next topic from briefly showing this one's
                    // posts and lets its spinner appear, since the spinner needs an empty list.
                    TextButton(onClick = { selectedTopic = null; posts = emptyList() }) { Text("Zpět") }
                    Text(topic.title, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    // The setter drops results unless the same topic is still selected, so a slow
                    // load can't fill another topic's view or a view already left.
                    IconButton(onClick = { loadPosts(scope, { loading = it }, client, { if (selectedTopic == topic) posts = it }, { error = it }, topic) }) { Icon(Icons.Default.Refresh, "Obnovit") }
                }
                if (error.isNotBlank()) Text(error, Modifier.padding(horizontal = 10.dp), color = MaterialTheme.colorScheme.error)
                // The spinner shows only when there is nothing to show yet; a refresh of a filled
                // list keeps the list on screen. The flag is shared, so a load at any level
                // counts.
                if (loading && posts.isEmpty()) Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator() } else {
                    LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Post ids must be unique within the list, as LazyColumn keys require; the
                        // keys keep each item's state matched to its post across reloads.
                        items(posts, key = { it.id }) { post ->
                            Card(colors = CardDefaults.cardColors(containerColor = if (post.isRoot) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant)) {
                                Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(if (post.isRoot) "Téma" else "Odpověď", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                                        // A flagged post shows its flag count over the threshold,
                                        // for example 2/5.
                                        if (post.flagged) Text("🚩 ${post.flagCount}/${post.flagThreshold}", color = MaterialTheme.colorScheme.error)
                                    }
                                    Text(post.createdAt)
                                    ForumBodyText(post.body)
                                }
                            }
                        }
                    }
                }
                Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A locked topic disables both the field and the send button; replies are
                    // capped at 12000 characters like a new topic's body.
                    OutlinedTextField(reply, { if (it.length <= 12000) reply = it }, enabled = !topic.locked, placeholder = { Text(if (topic.locked) "Téma je uzamčené" else "Napsat odpověď") },
                        modifier = Modifier.weight(1f), maxLines = 6, minLines = 2)
                    Spacer(Modifier.width(8.dp))
                    Button(enabled = !sending && !topic.locked && reply.trim().isNotEmpty(), onClick = {
                        val text = reply.trim()
                        sending = true
                        error = ""
                        scope.launch { runCatching { client.replyForum(topic.id, text); reply = ""; posts = client.forumPosts(topic.id) }.onFailure { error = it.message ?: "Odpověď se nepodařilo odeslat." }; sending = false }
                    }) { Text(if (sending) "Odesílám…" else "Odeslat") }
                }
            }
        }
        selectedBoard != null -> {
            val board = selectedBoard ?: return
            Column(Modifier.padding(padding).fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(8.dp, 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Clearing the topics lets the next board open on the spinner instead of this
                    // board's list.
                    TextButton(onClick = { selectedBoard = null; topics = emptyList() }) { Text("Zpět") }
                    Column(Modifier.weight(1f)) { Text(board.name, fontWeight = FontWeight.Bold); if (board.description.isNotBlank()) Text(board.description, style = MaterialTheme.typography.bodySmall) }
                    IconButton(onClick = { loadTopics(scope, { loading = it }, client, { topics = it }, { error = it }, board) }) { Icon(Icons.Default.Refresh, "Obnovit") }
                }
                // The stale error is cleared first so the dialog opens without an old message.
                Row(Modifier.fillMaxWidth().padding(10.dp, 6.dp), horizontalArrangement = Arrangement.End) { Button(onClick = { error = ""; showNewTopic = true }) { Text("Nové téma") } }
                if (notice.isNotBlank()) Text(notice, Modifier.padding(horizontal = 10.dp), color = MaterialTheme.colorScheme.primary)
                if (error.isNotBlank()) Text(error, Modifier.padding(horizontal = 10.dp), color = MaterialTheme.colorScheme.error)
                // Three cases in order: a spinner while loading with no topics, an empty-board
                // hint once loading ends with none, otherwise the list.
                if (loading && topics.isEmpty()) Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator() }
                else if (topics.isEmpty()) Text("Ve fóru zatím nejsou žádná témata. Založte první.", Modifier.padding(16.dp))
                else LazyColumn(contentPadding = PaddingValues(10.dp)) {
                    items(topics, key = { it.id }) { topic ->
                        Card(modifier = Modifier.fillMaxWidth(), onClick = { selectedTopic = topic; loadPosts(scope, { loading = it }, client, { if (selectedTopic == topic) posts = it }, { error = it }, topic) }) {
                            Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) { Text(topic.title, Modifier.weight(1f), fontWeight = FontWeight.SemiBold); if (topic.locked) Text("uzamčeno") }
                                // A blank author falls back to the user id, so userId 42 reads
                                // "Uživatel #42".
                                Text("${topic.author.ifBlank { "Uživatel #${topic.userId}" }} · ${topic.updatedAt} · ${topic.postCount} příspěvků")
                            }
                        }
                    }
                }
            }
        }
        else -> Column(Modifier.padding(padding).fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Fórum", Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                IconButton(onClick = { loadIndex(scope, { loading = it }, client, { me = it }, { categories = it }, { boards = it }, { error = it }) }) { Icon(Icons.Default.Refresh, "Obnovit") }
            }
            if (error.isNotBlank()) Text(error, Modifier.padding(horizontal = 10.dp), color = MaterialTheme.colorScheme.error)
            // Boards rather than categories decide the spinner, so categories that arrive with no
            // boards still leave the list showing.
            if (loading && boards.isEmpty()) Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator() }
            else LazyColumn(contentPadding = PaddingValues(10.dp)) {
                // Categories appear in the order the server returned them; a board whose
                // categoryId matches no category is never listed.
                categories.forEach { category ->
                    item(key = "category_${category.id}") { Text(category.name, Modifier.padding(vertical = 8.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge) }
                    items(boards.filter { it.categoryId == category.id }, key = { it.id }) { board ->
                        Card(modifier = Modifier.fillMaxWidth(), onClick = { selectedBoard = board; loadTopics(scope, { loading = it }, client, { topics = it }, { error = it }, board) }) {
                            Column(Modifier.fillMaxWidth().padding(12.dp)) {
                                Text(board.name, fontWeight = FontWeight.SemiBold)
                                if (board.description.isNotBlank()) Text(board.description, style = MaterialTheme.typography.bodySmall)
                                // Counts and last activity are shown as the board object holds
                                // them, with no local formatting.
                                Text("${board.topicCount} témat · ${board.postCount} příspěvků · poslední aktivita: ${board.lastPostAt}", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
    }
}

// Loads the signed-in user's id and the forum categories with their boards.
private fun loadIndex(
    scope: CoroutineScope,
    setLoading: (Boolean) -> Unit,
    client: ApiClient,
    setMe: (Int) -> Unit,
    setCategories: (List<ForumCategory>) -> Unit,
    setBoards: (List<ForumBoard>) -> Unit,
    setError: (String) -> Unit
) {
    // Loading stays true from start to end of the whole sequence and is set false after both
    // success and failure.
    scope.launch {
        setLoading(true)
        runCatching {
            // The user id is fetched before the index, so if it fails the index is not requested
            // and the old lists stay.
            setMe(client.me().id)
            val index = client.forumIndex()
            // The index pair holds the categories first and the boards second.
            setCategories(index.first)
            setBoards(index.second)
            // The error is cleared only after every step succeeds.
            setError("")
        }.onFailure { setError(it.message ?: "Fórum se nepodařilo načíst.") }
        setLoading(false)
    }
}

// Loads the topics of the given board.
private fun loadTopics(
    scope: CoroutineScope,
    setLoading: (Boolean) -> Unit,
    client: ApiClient,
    setTopics: (List<ForumTopic>) -> Unit,
    setError: (String) -> Unit,
    board: ForumBoard
) {
    scope.launch {
        setLoading(true)
        // On failure the current topic list is left as it was and only the error is set.
        runCatching { setTopics(client.forumTopics(board.id)); setError("") }.onFailure { setError(it.message ?: "Témata se nepodařilo načíst.") }
        setLoading(false)
    }
}

// Loads the posts of the given topic.
private fun loadPosts(
    scope: CoroutineScope,
    setLoading: (Boolean) -> Unit,
    client: ApiClient,
    setPosts: (List<ForumPost>) -> Unit,
    setError: (String) -> Unit,
    topic: ForumTopic
) {
    scope.launch {
        setLoading(true)
        // The setter passed in decides whether the result is used; the callers here drop it unless
        // the same topic is still open.
        runCatching { setPosts(client.forumPosts(topic.id)); setError("") }.onFailure { setError(it.message ?: "Příspěvky se nepodařilo načíst.") }
        setLoading(false)
    }
}
