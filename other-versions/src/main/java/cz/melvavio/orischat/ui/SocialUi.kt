/*
 * Builds the Compose screens for the app's social area: a shared avatar, thin wrappers for the
 * profile and gallery routes, a duel voting page with a ranking, and a forum browser. Each screen
 * gets an ApiClient from socialApi and keeps its own state in remembered mutable values.
 * LaunchedEffect blocks fill that state through runCatching, and a failure puts its message in an
 * error string shown above the content. In the forum, selectedBoard and selectedTopic decide which
 * of three views is drawn, and changing either one starts the load for that view.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.DuelUser
import cz.melvavio.orischat.data.ForumBoard
import cz.melvavio.orischat.data.ForumCategory
import cz.melvavio.orischat.data.ForumPost
import cz.melvavio.orischat.data.ForumTopic
import kotlinx.coroutines.launch

/**
 * Returns one ApiClient per call site, built from the application context. It is only rebuilt when
 * LocalContext changes, so recomposition reuses the same client.
 */
@Composable
private fun socialApi(): ApiClient {
    val context = LocalContext.current
    return remember(context) { ApiClient(context.applicationContext) }
}

/**
 * Draws a circular avatar of size dp, 48 by default. The profile photo is used only when the user
 * is approved and the photo name is not blank. Otherwise the avatar falls back to a coloured
 * circle with an initial.
 */
@Composable
fun UserAvatar(name: String, photo: String, approved: Boolean, size: Int = 48) {
    val api = socialApi()
    if (approved && photo.isNotBlank()) {
        AsyncImage(
            model = api.mediaUrl("profile", photo),
            contentDescription = name,
            modifier = Modifier.size(size.dp).clip(CircleShape),
            contentScale = ContentScale.Crop
        )
    } else {
        Surface(
            modifier = Modifier.size(size.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.primary
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(
                    name.trim().take(1).uppercase().ifBlank { "?" },
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * This and the next two screens only forward their arguments unchanged to the page composables
 * that draw them.
 */
@Composable
fun ProfilesScreen(padding: PaddingValues, onProfile: (Int) -> Unit) {
    SocialHubScreen(padding, onProfile)
}

@Composable
fun ProfileScreen(padding: PaddingValues, userId: Int, onGallery: (Int) -> Unit) {
    ProfilePageScreen(padding, userId, onGallery)
}

@Composable
fun GalleryScreen(padding: PaddingValues, userId: Int) {
    GalleryPageScreen(padding, userId)
}

/**
 * Shows two users to vote between and, below them, a ranking whose rows open a profile through
 * onOpenProfile.
 */
@Composable
fun DuelsPageScreen(padding: PaddingValues, onOpenProfile: (Int) -> Unit) {
    val api = socialApi()
    val scope = rememberCoroutineScope()
    val pair = remember { mutableStateOf<List<DuelUser>>(emptyList()) }
    val ranking = remember { mutableStateOf<List<DuelUser>>(emptyList()) }
    val error = remember { mutableStateOf("") }
    // Acts as a reload counter: the effect below is keyed on its value, and it is passed to
    // duelVote, so any change to it reloads both lists.
    val refresh = remember { mutableIntStateOf(0) }
    LaunchedEffect(refresh.intValue) {
        // duelNext and duelRanking run one after the other inside one runCatching. If either
        // throws, neither list is replaced and only the error text changes.
        runCatching {
            api.duelNext() to api.duelRanking()
        }.onSuccess { (next, rank) ->
            pair.value = next
            ranking.value = rank
            // A successful load clears any earlier error message.
            error.value = ""
        }.onFailure {
            error.value = it.message ?: "Duely nelze načíst."
        }
    }
    LazyColumn(
        modifier = Modifier.padding(padding).fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { ScreenHeader("Duely") }
        if (error.value.isNotBlank()) item { Text(error.value, color = MaterialTheme.colorScheme.error) }
        // The voting row is drawn only when exactly two users came back. Any other count hides it,
        // but the ranking is still shown.
        if (pair.value.size == 2) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    pair.value.forEach { user ->
                        Card(
                            modifier = Modifier
                                .weight(1f)
                                .clickable {
                                    // Reads the pair at click time rather than using the loop
                                    // value. If the list has shrunk below two by then, the click
                                    // does nothing. The clicked user is passed as the chosen one
                                    // alongside both contestants.
                                    val first = pair.value.getOrNull(0) ?: return@clickable
                                    val second = pair.value.getOrNull(1) ?: return@clickable
                                    scope.launch {
                                        duelVote(api, first, second, user, refresh, error)
                                    }
                                }
                        ) {
                            Column(
                                modifier = Modifier.padding(8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                AsyncImage(
                                    model = api.mediaUrl("profile", user.profilePhoto),
                                    contentDescription = user.username,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(180.dp)
                                        .clip(RoundedCornerShape(12.dp)),
                                    contentScale = ContentScale.Crop
                                )
                                Text(user.username, fontWeight = FontWeight.Bold)
                                Text("Hlasovat")
                            }
                        }
                    }
                }
            }
        }
        item { SectionTitle("Žebříček") }
        // Keys rows by user id, so ids in the ranking must be unique or LazyColumn rejects the
        // list.
        items(ranking.value, key = { it.id }) { user ->
            Card(modifier = Modifier.clickable { onOpenProfile(user.id) }) {
                Row(
                    modifier = Modifier.padding(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    UserAvatar(user.username, user.profilePhoto, user.approved)
                    Column {
                        Text(user.username, fontWeight = FontWeight.Bold)
                        // Missing stats fall back to 50 percent and 0/0, so a user with no
                        // recentDuelStats reads "50 % výhra · 0/0".
                        Text(
                            "${user.recentDuelStats?.percent ?: 50} % výhra · ${user.recentDuelStats?.wins ?: 0}/${user.recentDuelStats?.votes ?: 0}",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}

/**
 * Forum browser with three views. Categories with their boards come first, then a board's topics,
 * then a topic's posts with a reply box.
 */
@Composable
fun ForumScreen(padding: PaddingValues) {
    val api = socialApi()
    val scope = rememberCoroutineScope()
    val categories = remember { mutableStateOf<List<ForumCategory>>(emptyList()) }
    val boards = remember { mutableStateOf<List<ForumBoard>>(emptyList()) }
    val selectedBoard = remember { mutableStateOf<ForumBoard?>(null) }
    val selectedTopic = remember { mutableStateOf<ForumTopic?>(null) }
    val topics = remember { mutableStateOf<List<ForumTopic>>(emptyList()) }
    val posts = remember { mutableStateOf<List<ForumPost>>(emptyList()) }
    // The draft is the only value here kept with rememberSaveable, so typed text survives
    // configuration changes while the lists reload.
    val draft = rememberSaveable { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // Holds the current user's id, used to colour that user's own posts. It stays 0 if the me call
    // fails, because that failure is not reported.
    val meId = remember { mutableIntStateOf(0) }

    // Runs once per entry into the composition. It fetches the user id and the index separately,
    // so a failed me call does not block the category and board lists.
    LaunchedEffect(Unit) {
        runCatching { api.me().id }.onSuccess { meId.intValue = it }
        runCatching { api.forumIndex() }
            .onSuccess { (cats, bds) ->
                categories.value = cats
                boards.value = bds
            }
            .onFailure { error.value = it.message ?: "" }
    }
    // Keyed on the board id, so picking a different board refetches topics. Clearing the selection
    // restarts the effect, which returns at once and leaves topics unchanged.
    LaunchedEffect(selectedBoard.value?.id) {
        val board = selectedBoard.value ?: return@LaunchedEffect
        runCatching { api.forumTopics(board.id) }
            .onSuccess { topics.value = it }
            .onFailure { error.value = it.message ?: "" }
    }
    // Works the same way for posts: a new topic id triggers forumPosts, and a null topic makes no
    // request.
    LaunchedEffect(selectedTopic.value?.id) {
        val topic = selectedTopic.value ?: return@LaunchedEffect
        runCatching { api.forumPosts(topic.id) }
            .onSuccess { posts.value = it }
            .onFailure { error.value = it.message ?: "" }
    }
    Column(modifier = Modifier.padding(padding).fillMaxSize()) {
        if (error.value.isNotBlank()) {
            Text(error.value, modifier = Modifier.padding(10.dp), color = MaterialTheme.colorScheme.error)
        }
        // A selected topic takes precedence over a selected board, so the post view wins even
        // while a board is still set.
        if (selectedTopic.value != null) {
            // Re-reads the state into a local because the delegated value cannot be smart-cast.
            // That gives the send button below a fixed topic.
            val topic = selectedTopic.value ?: return@Column
            // Clearing only the topic leaves selectedBoard set, so Back returns to that board's
            // topic list.
            TextButton(onClick = { selectedTopic.value = null }) { Text("Zpět") }
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Posts are keyed by id. A missing username shows the fallback label "Uživatel".
                items(posts.value, key = { it.id }) { post ->
                    Card {
                        Column(modifier = Modifier.padding(10.dp)) {
                            Text(
                                post.username ?: "Uživatel",
                                color = if (post.userId == meId.intValue) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.Bold
                            )
                            Text(post.body)
                        }
                    }
                }
            }
            Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Napište zprávu…") }
                )
                Spacer(Modifier.width(8.dp))
                Button(
                    onClick = {
                        val text = draft.value.trim()
                        scope.launch {
                            runCatching { api.forumPost(topic.id, text) }
                                .onSuccess {
                                    draft.value = ""
                                    // The post is sent, so the draft stays cleared; a failed
                                    // refetch shows in error like a failed post.
                                    runCatching { posts.value = api.forumPosts(topic.id) }.onFailure { error.value = it.message ?: "" }
                                }
                                .onFailure { error.value = it.message ?: "" }
                        }
                    },
                    enabled = draft.value.trim().isNotEmpty()
                ) { Text("Odeslat") }
            }
        } else if (selectedBoard.value != null) {
            // Clearing the board returns to the category index. The topics list keeps its old
            // contents until another board is chosen.
            TextButton(onClick = { selectedBoard.value = null }) { Text("Zpět") }
            LazyColumn(contentPadding = PaddingValues(10.dp)) {
                items(topics.value, key = { it.id }) { topic ->
                    Card(
                        modifier = Modifier.padding(vertical = 4.dp).clickable { selectedTopic.value = topic }
                    ) {
                        Column(modifier = Modifier.padding(10.dp)) {
                            Text(topic.title, fontWeight = FontWeight.Bold)
                            Text(
                                "${topic.username ?: "Uživatel"} · ${topic.postCount - 1} odpovědí",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        } else {
            LazyColumn(contentPadding = PaddingValues(10.dp)) {
                // Each category adds a header item and then the boards whose categoryId matches
                // it. Boards whose categoryId matches no category are not listed.
                categories.value.forEach { category ->
                    item(key = "category_${category.id}") {
                        Text(
                            category.name,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(vertical = 8.dp)
                        )
                    }
                    items(
                        boards.value.filter { it.categoryId == category.id },
                        key = { it.id }
                    ) { board ->
                        Card(
                            modifier = Modifier.padding(vertical = 4.dp).clickable { selectedBoard.value = board }
                        ) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(board.name, fontWeight = FontWeight.Bold)
                                // Shows the board's topic count as a bare number under its name.
                                Text(board.topicCount.toString(), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
    }
}
