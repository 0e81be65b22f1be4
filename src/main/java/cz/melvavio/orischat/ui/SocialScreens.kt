/*
 * Compose screens for the social side of the app: a wall feed, a people list with search, one
 * user's profile with its wall, 3v3 duels with a ranking, and chat appearance settings. Each
 * screen gets an ApiClient from rememberApi and keeps its lists and error text in Compose state.
 * It passes that state to top-level helpers, which launch coroutines in the screen's scope, call
 * the API and write results or messages back, so the screen recomposes. To report something, a
 * screen sets a ReportTarget; that shows ReportContentDialog, and submitting sends api.report and
 * then clears the target. ProfileAvatar turns a photo path into a media URL and loads the bitmap
 * on the IO dispatcher, showing the first letter of the name until the bitmap arrives.
 */
package cz.melvavio.orischat.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.DuelPair
import cz.melvavio.orischat.data.DuelProfile
import cz.melvavio.orischat.data.DuelRankingItem
import cz.melvavio.orischat.data.FriendItem
import cz.melvavio.orischat.data.SessionUser
import cz.melvavio.orischat.data.UserProfile
import cz.melvavio.orischat.data.UserSummary
import cz.melvavio.orischat.data.WallPost
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Report-content dialog: asks for a reason and details and passes them to a submit callback.
@Composable
fun ReportContentDialog(
    targetTitle: String,
    onDismiss: () -> Unit,
    onSubmit: (String, String) -> Unit,
) {
    // rememberSaveable keeps the typed reason and details across configuration changes. The reason
    // starts with a default text, and details start empty.
    var reason by rememberSaveable { mutableStateOf("Nevhodný obsah") }
    var details by rememberSaveable { mutableStateOf("") }
    // Confirming does not close the dialog itself; the caller closes it by clearing its report
    // target. Both fields are trimmed first. A blank reason falls back to the default text, so
    // onSubmit never gets an empty reason, but details may be empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = { onSubmit(reason.trim().ifBlank { "Nevhodný obsah" }, details.trim()) }) { Text("Odeslat") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Zrušit") } },
        title = { Text("Nahlásit obsah") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text(targetTitle)
            OutlinedTextField(reason, { reason = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Důvod") }, singleLine = true)
            OutlinedTextField(details, { details = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Detail") }, minLines = 3)
        } }
    )
}

// Wall feed: post input card, error line and the list of posts.
@Composable
fun WallScreen(padding: PaddingValues, user: SessionUser, onOpenProfile: (Int) -> Unit) {
    // posts and error are held with remember, not rememberSaveable, so they are lost on recreation
    // and the launched effect loads them again; only the half-typed input survives.
    val api = rememberApi()
    val scope = rememberCoroutineScope()
    val posts = remember { mutableStateOf<List<WallPost>>(emptyList()) }
    val input = rememberSaveable { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // A non-null target is what makes the report dialog appear; it holds the content type, its id
    // and the title shown in the dialog.
    val reportTarget = remember { mutableStateOf<ReportTarget?>(null) }

    // Keyed on Unit, so the feed loads once each time the screen enters composition. The load runs
    // in the screen's coroutine scope, not in the effect's own scope.
    LaunchedEffect(Unit) { reloadWall(scope, api, posts, error) }
    // Dismissing clears the target at once. Submitting goes through submitWallReport, which clears
    // the target only after the request has finished.
    reportTarget.value?.let { target ->
        ReportContentDialog(target.title, { reportTarget.value = null }) { reason, details ->
            submitWallReport(scope, api, target, reportTarget, reason, details)
        }
    }

    // Items in order: title, input card, an error line only while the message is non-blank, then
    // one card per post.
    LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Text(strings().wallTitle, style = MaterialTheme.typography.titleLarge) }
        item {
            Card {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    OutlinedTextField(value = input.value, onValueChange = { input.value = it }, label = { Text(strings().wallPlaceholder) }, modifier = Modifier.fillMaxWidth(), minLines = 3)
                    // The button is disabled for whitespace-only input. sendWallPost also trims
                    // and checks again, so "  ahoj " is sent as "ahoj".
                    Button(onClick = { sendWallPost(scope, input, api, posts, error) }, enabled = input.value.isNotBlank()) { Text(strings().wallPost) }
                }
            }
        }
        if (error.value.isNotBlank()) item { Text(error.value, color = MaterialTheme.colorScheme.error) }
        // Posts are keyed by id so item state follows a post when a reload reorders the list;
        // LazyColumn needs these keys to be unique within the list.
        items(posts.value, key = { it.id }) { post ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        AuthorLink(post.userId, post.username, post.profilePhoto, AvatarImage, onOpenProfile)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(post.createdAt, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // Delete is offered to the post's author and to admins; a successful
                            // delete reloads the whole feed.
                            if (post.userId == user.id || user.isAdmin) TextButton(onClick = { deleteWallPost(scope, api, post.id, posts, error) }) { Text(strings().delete) }
                            // Reporting needs a positive session user id; the target type string
                            // "wall_post" is what api.report receives.
                            if (user.id > 0) TextButton(onClick = { reportTarget.value = ReportTarget("wall_post", post.id, strings().reportWallPost) }) { Text(strings().report) }
                        }
                    }
                    SelectionContainer {
                        // Alignment is chosen per post from its first letter by messageTextAlign.
                        Text(post.content, style = MaterialTheme.typography.bodyLarge, textAlign = messageTextAlign(post.content))
                    }
                }
            }
        }
    }
}

// State accessors of the wall screen, its reload routine, and the report and send
// handlers that launch work in a coroutine scope.
private fun wallPosts(posts: MutableState<List<WallPost>>) = posts.value
/**
 * The setters replace the whole value of the state, which is what makes Compose recompose; the
 * helpers below call them as posts.wallPosts(list) or error.errorText("").
 */
private fun MutableState<List<WallPost>>.wallPosts(value: List<WallPost>) { this.value = value }

private fun inputText(input: MutableState<String>) = input.value
private fun MutableState<String>.inputText(value: String) { this.value = value }

private fun errorText(error: MutableState<String>) = error.value
private fun MutableState<String>.errorText(value: String) { this.value = value }

private fun reportTarget(report: MutableState<ReportTarget?>) = report.value
private fun MutableState<ReportTarget?>.reportTarget(value: ReportTarget?) { this.value = value }

/** Refresh the feed; a failure leaves the posts and shows its message. */
private fun reloadWall(
    scope: CoroutineScope,
    api: ApiClient,
    posts: MutableState<List<WallPost>>,
    error: MutableState<String>,
) {
    scope.launch {
        // runCatching catches every Throwable thrown by the call. On success the list is replaced
        // and any earlier error line is cleared; on failure the old posts stay on screen.
        runCatching { api.wall() }
            .onSuccess {
                posts.wallPosts(it)
                error.errorText("")
            }
            .onFailure { failure ->
                error.errorText(failure.message.orEmpty())
            }
    }
}

private fun submitWallReport(
    scope: CoroutineScope,
    api: ApiClient,
    target: ReportTarget,
    report: MutableState<ReportTarget?>,
    reason: String,
    details: String,
) {
    // The report runs in the screen's scope, so it is cancelled if the wall screen leaves
    // composition.
    scope.launch {
        submitReport(
            api = api,
            target = target,
            reason = reason,
            details = details,
            clearReport = { report.reportTarget(null) },
        )
    }
}

/** Submits the trimmed input unless it is blank. */
private fun sendWallPost(
    scope: CoroutineScope,
    input: MutableState<String>,
    api: ApiClient,
    posts: MutableState<List<WallPost>>,
    error: MutableState<String>,
) {
    // The text is trimmed before the blank check, so input that is only spaces or newlines never
    // reaches the API.
    val text = inputText(input).trim()
    if (text.isBlank()) return
    scope.launch {
        // The scope is passed on so that a successful post can start reloadWall as a separate
        // coroutine after the input is cleared.
        submitWallPost(
            api = api,
            body = text,
            updateInput = { input.inputText(it) },
            scope = scope,
            posts = posts,
            error = error,
        )
    }
}

/** Posts the text; on success the input is cleared and the feed reloads. */
private suspend fun submitWallPost(
    api: ApiClient,
    body: String,
    updateInput: (String) -> Unit,
    scope: CoroutineScope,
    posts: MutableState<List<WallPost>>,
    error: MutableState<String>,
) {
    // On success the input is emptied first and then the feed is fetched again. On failure the
    // typed text is kept and the server message is shown, or a fixed Czech message if there is
    // none.
    runCatching { api.createWallPost(body) }
        .onSuccess {
            updateInput("")
            reloadWall(scope, api, posts, error)
        }
        .onFailure { error.errorText(it.message ?: "Příspěvek se nepodařilo odeslat.") }
}

/** Sends the report; the dialog closes through clearReport whether or not it was sent. */
private suspend fun submitReport(
    api: ApiClient,
    target: ReportTarget,
    reason: String,
    details: String,
    clearReport: () -> Unit,
) {
    // The result of the report call is discarded, so the next line runs whether the request
    // succeeded or threw.
    runCatching { api.report(target.type, target.id, reason, details) }
    clearReport()
}

private fun deleteWallPost(
    scope: CoroutineScope,
    api: ApiClient,
    postId: Long,
    posts: MutableState<List<WallPost>>,
    error: MutableState<String>,
) {
    scope.launch {
        // Nothing is removed from the list locally; after a successful delete the feed is fetched
        // again, and a failure shows the message with a fixed fallback.
        runCatching { api.deleteWallPost(postId) }
            .onSuccess { reloadWall(scope, api, posts, error) }
            .onFailure { error.errorText(it.message ?: "Příspěvek se nepodařilo smazat.") }
    }
}

/** Texts of the wall screen. */
private object WallStrings {
    /**
     * Fixed Czech labels used only by WallScreen; strings() below returns this object, so call
     * sites read strings().wallTitle.
     */
    const val wallTitle = "Zeď"
    const val wallPlaceholder = "Co máte nového?"
    const val wallPost = "Přidat příspěvek"
    const val delete = "Smazat"
    const val report = "Nahlásit"
    const val reportWallPost = "Příspěvek na zdi"
}

/**
 * Returns the same object each time; it does not depend on locale or context.
 */
private fun strings() = WallStrings

/** The author's avatar and name; a tap opens the author's profile. */
@Composable
private fun AuthorLink(userId: Int, username: String, photo: String, avatar: @Composable (String, String) -> Unit, onOpenProfile: (Int) -> Unit) {
    // clickable is on the whole Row, so a tap on the avatar or on the name opens the profile of
    // userId.
    Row(Modifier.clickable { onOpenProfile(userId) }, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        avatar(photo, username)
        Text(username, fontWeight = FontWeight.Bold)
    }
}

/**
 * Avatar slot passed to AuthorLink: a 36 dp ProfileAvatar that gets an ApiClient from rememberApi.
 */
private val AvatarImage: @Composable (String, String) -> Unit = { photo, username ->
    ProfileAvatar(photo, username, rememberApi(), Modifier.size(36.dp))
}

/** A message that starts in a right-to-left script is aligned to the right. */
private fun messageTextAlign(text: String): TextAlign {
    // Digits, spaces and punctuation are skipped, and only the first letter decides. Text with no
    // letter at all, such as "123 !!", stays Start.
    val first = text.firstOrNull { Character.isLetter(it) } ?: return TextAlign.Start
    val direction = Character.getDirectionality(first)
    // Both the plain right-to-left class and the Arabic one count. So "42 שלום" is aligned Right
    // and "Ahoj" keeps Start.
    val rightToLeft = direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
    return if (rightToLeft) TextAlign.Right else TextAlign.Start
}

// Lists the user's friends and searches other profiles by the typed query.
@Composable
fun PeopleScreen(
    padding: PaddingValues,
    user: SessionUser,
    onOpenProfile: (Int) -> Unit,
    onOpenFriend: (FriendItem) -> Unit,
) {
    val api = rememberApi()
    // Only the query survives recreation; friends, results and error are fetched again.
    var query by rememberSaveable { mutableStateOf("") }
    var users by remember { mutableStateOf<List<UserSummary>>(emptyList()) }
    var friends by remember { mutableStateOf<List<FriendItem>>(emptyList()) }
    var error by remember { mutableStateOf("") }

    // The effect restarts on every change of the query and cancels the pending delay, so only a
    // query left unchanged for 250 ms reaches the API. It also runs once with the empty query when
    // the screen opens.
    LaunchedEffect(query) {
        // Debounce typing before hitting the API.
        delay(250)
        // Friends are fetched before the search on every query change; if that call throws, the
        // search is skipped and the previous results stay.
        runCatching {
            friends = api.friends()
            users = api.searchProfiles(query)
        }.onFailure { error = it.message.orEmpty() }
    }

    LazyColumn(
        modifier = Modifier.padding(padding).fillMaxSize(),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { Text("Lidé", style = MaterialTheme.typography.titleLarge) }
        item {
            OutlinedTextField(
                query,
                { query = it },
                Modifier.fillMaxWidth(),
                label = { Text("Hledat") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
            )
        }
        if (error.isNotBlank()) item { Text(error, color = MaterialTheme.colorScheme.error) }
        // The friends section and its heading are shown only when at least one friend was loaded.
        if (friends.isNotEmpty()) {
            item { Text("Přátelé", fontWeight = FontWeight.Bold) }
            // The "f" and "u" prefixes keep a friend and a search result with the same id from
            // clashing as keys in the one LazyColumn.
            items(friends, key = { "f${it.id}" }) { friend ->
                ProfileRow(
                    title = friend.username,
                    subtitle = "naposledy ${friend.lastActive}${if (friend.unread > 0) " • nepřečtené: ${friend.unread}" else ""}",
                    action = "Chat",
                    onClick = { onOpenFriend(friend) },
                )
            }
        }
        // The heading reads "Profily" for the empty query and "Výsledky" once something is typed.
        item { Text(if (query.isBlank()) "Profily" else "Výsledky", fontWeight = FontWeight.Bold) }
        // The current user is filtered out of the results. The subtitle keeps only non-blank
        // parts, so city "Brno" with a blank region gives "Brno • naposledy …".
        items(users.filter { it.id != user.id }, key = { "u${it.id}" }) { profile ->
            ProfileRow(
                title = profile.username,
                subtitle = listOf(profile.city, profile.region, "naposledy ${profile.lastActive}").filter { it.isNotBlank() }.joinToString(" • "),
                action = "Profil",
                onClick = { onOpenProfile(profile.id) },
            )
        }
    }
}

/** One person in a list: name, a detail line and an action label; the whole row is clickable. */
@Composable
private fun ProfileRow(title: String, subtitle: String, action: String, onClick: () -> Unit) {
    // The Card's own onClick makes the whole row one tap target, and the action text is only a
    // label.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the name column take the free width, which pushes the action label
            // to the right edge.
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold)
                if (subtitle.isNotBlank()) Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            Text(action, color = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * Shows one user: a header card with avatar and actions, a friendship card, a status input on
 * one's own profile, then that user's wall. Profile, posts and the typed status are keyed on
 * userId, so opening another user starts them empty. The report target and the error are not keyed
 * and carry over.
 */
@Composable
fun UserProfileScreen(
    padding: PaddingValues,
    currentUser: SessionUser,
    userId: Int,
    onOpenChat: (FriendItem) -> Unit,
    onOpenGallery: (Int, String) -> Unit
) {
    val api = rememberApi()
    val scope = rememberCoroutineScope()
    val profileState = remember(userId) { mutableStateOf<UserProfile?>(null) }
    val profile by profileState
    val postsState = remember(userId) { mutableStateOf<List<WallPost>>(emptyList()) }
    val posts by postsState
    val statusState = rememberSaveable(userId) { mutableStateOf("") }
    var status by statusState
    val reportState = remember { mutableStateOf<ReportTarget?>(null) }
    var report by reportState
    val errorState = remember { mutableStateOf("") }
    val error by errorState

    // Load the profile and wall whenever the viewed user changes.
    LaunchedEffect(userId) {
        // Runs again whenever userId changes; reload fetches the profile and then the wall for the
        // new id.
        reload(scope, api, userId, profileState, postsState, errorState)
    }

    // This call matches the scope-taking submitReport overload by its parameter list; that
    // overload clears reportState after the request, whatever its outcome.
    report?.let { target ->
        ReportContentDialog(
            targetTitle = target.title,
            onDismiss = { report = null },
            onSubmit = { reason, details -> submitReport(scope, api, target, reportState, reason, details) }
        )
    }

    LazyColumn(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize(),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The header, friendship card and status input appear only after the profile has loaded.
        // The error line and the posts are drawn whether or not it loaded.
        profile?.let { current ->
            item {
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        ProfileAvatar(current.profilePhoto, current.username, api, Modifier.size(112.dp))
                        Text(current.username, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                        if (current.profileMessage.isNotBlank()) Text(current.profileMessage)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // The gallery button is always shown. The chat button appears only for
                            // another user who is already a friend.
                            FilledTonalButton(onClick = { openGallery(onOpenGallery, current) }) { Text("") }
                            if (!current.isSelf && current.isFriend) FilledTonalButton(onClick = { openChat(onOpenChat, current) }) { Text("") }
                        }
                        // A profile photo can be reported only on someone else's profile that has
                        // a photo; the Int id is widened to Long for ReportTarget.
                        if (!current.isSelf && current.profilePhoto.isNotBlank()) TextButton(onClick = { report = ReportTarget("profile_photo", current.id.toLong(), "Profilov\u00e1 fotografie ${current.username}") }) { Text("") }
                    }
                }
            }
            // FriendshipActionCard gets both user ids and the shown name, and any message it
            // passes back is written into the error line.
            item { FriendshipActionCard(currentUser.id, current.id, current.username) { errorState.value = it } }
            if (current.isSelf) {
                item {
                    // Only on one's own profile. sendPost writes to the shown profile's wall and
                    // then reloads both the profile and the posts.
                    Card { Column(Modifier.padding(12.dp)) { OutlinedTextField(status, { status = it }, Modifier.fillMaxWidth(), label = { Text("") }, minLines = 3); Button(onClick = { sendPost(scope, statusState, api, current, userId, profileState, postsState, errorState) }, enabled = status.isNotBlank()) { Text("") } } }
                }
            }
        }
        if (error.isNotBlank()) item { Text(error, color = MaterialTheme.colorScheme.error) }
        item { Text("") }
        // Each post is drawn by postItem, which shares this screen's state so that a reaction can
        // reload the whole profile.
        items(posts, key = { it.id }) { post -> postItem(post, api, scope, profileState, userId, postsState, currentUser, errorState, reportState) }
    }
}

private fun readProfile(state: MutableState<UserProfile?>): UserProfile? = state.value

/**
 * The write helpers replace the state's value and are called from coroutines launched by the
 * helpers below.
 */
private fun writeProfile(state: MutableState<UserProfile?>, profile: UserProfile?) {
    state.value = profile
}

private fun writePosts(state: MutableState<List<WallPost>>, posts: List<WallPost>) {
    state.value = posts
}

private fun readInput(state: MutableState<String>): String = state.value

private fun writeInput(state: MutableState<String>, text: String) {
    state.value = text
}

private fun readReport(state: MutableState<ReportTarget?>): ReportTarget? = state.value

private fun writeReport(state: MutableState<ReportTarget?>, target: ReportTarget?) {
    state.value = target
}

private fun readError(state: MutableState<String>): String = state.value

private fun writeError(state: MutableState<String>, message: String) {
    state.value = message
}

// Loads the profile and then its wall; any failure ends up in the error state.
private fun reload(
    scope: CoroutineScope,
    api: ApiClient,
    userId: Int,
    profileState: MutableState<UserProfile?>,
    postsState: MutableState<List<WallPost>>,
    errorState: MutableState<String>,
) {
    // The profile is fetched before the wall. If the profile call fails, the wall is not fetched
    // and the old posts stay.
    scope.launch {
        runCatching {
            // CancellationException is rethrown in the failure handler, so a cancelled load is not
            // shown as an error message.
            writeProfile(profileState, api.profile(userId))
            writePosts(postsState, api.profileWall(userId))
        }.onFailure { if (it is CancellationException) throw it; writeError(errorState, it.message ?: "") }
    }
}

/**
 * Runs in the given scope. The request's outcome is ignored, and the dialog closes by setting the
 * target to null.
 */
private fun submitReport(
    scope: CoroutineScope,
    api: ApiClient,
    target: ReportTarget,
    reportState: MutableState<ReportTarget?>,
    reason: String,
    details: String,
) {
    scope.launch {
        runCatching { api.report(target.type, target.id, reason, details) }
        writeReport(reportState, null)
    }
}

private fun openGallery(onOpenGallery: (Int, String) -> Unit, profile: UserProfile) {
    // Passes the profile's id and username as they are.
    onOpenGallery(profile.id, profile.username)
}

private fun openChat(onOpenChat: (FriendItem) -> Unit, profile: UserProfile) {
    // Chat takes a FriendItem, so one is built from the profile's id, username, last activity and
    // photo, with 0 as its third argument.
    onOpenChat(FriendItem(profile.id, profile.username, 0, profile.lastActive, profile.profilePhoto))
}

private fun sendPost(
    scope: CoroutineScope,
    inputState: MutableState<String>,
    api: ApiClient,
    profile: UserProfile,
    userId: Int,
    profileState: MutableState<UserProfile?>,
    postsState: MutableState<List<WallPost>>,
    errorState: MutableState<String>,
) {
    // Trimmed and checked again, so a whitespace-only status is never posted. The post goes to
    // profile.id, while the reload uses userId.
    val text = readInput(inputState).trim()
    if (text.isNotBlank()) {
        scope.launch {
            runCatching { api.postWall(profile.id, text) }
                .onSuccess {
                    // The input is cleared only on success; a failure keeps the text and shows the
                    // message, or an empty string.
                    writeInput(inputState, "")
                    reload(scope, api, userId, profileState, postsState, errorState)
                }
                .onFailure { writeError(errorState, it.message ?: "") }
        }
    }
}

/**
 * One post of the profile's wall. The posts are the shown user's own, so the avatar has no other
 * profile to open; others' posts can be reported, and a reaction reloads the counts.
 */
@Composable
private fun LazyItemScope.postItem(
    post: WallPost,
    api: ApiClient,
    scope: CoroutineScope,
    profileState: MutableState<UserProfile?>,
    userId: Int,
    postsState: MutableState<List<WallPost>>,
    currentUser: SessionUser,
    errorState: MutableState<String>,
    reportState: MutableState<ReportTarget?>,
) {
    // onOpenProfile does nothing here. The report flag hides on the user's own posts, and the
    // report title uses the post author's name.
    Card(Modifier.fillMaxWidth()) {
        WallPostCardContent(
            post = post,
            api = api,
            onOpenProfile = {},
            showReport = post.userId != currentUser.id,
            onReport = { writeReport(reportState, ReportTarget("wall_post", post.id, "Příspěvek ${post.username}")) },
            onReact = { reaction ->
                val refresh = { reload(scope, api, userId, profileState, postsState, errorState) }
                scope.launch {
                    // "up" upvotes and any other string downvotes. A successful reaction reloads
                    // the profile and the wall, which refreshes the counts.
                    if (reaction == "up") upvoteWallPost(api, post, refresh, errorState) else downvoteWallPost(api, post, refresh, errorState)
                }
            },
        )
    }
}

/**
 * Sends the "up" reaction; on success it calls onChanged, and on failure it writes the message, or
 * an empty string, into the error state.
 */
private suspend fun upvoteWallPost(
    api: ApiClient,
    post: WallPost,
    onChanged: () -> Unit,
    error: MutableState<String>,
) {
    runCatching { api.reactToWallPost(post.id, "up") }
        .onSuccess { onChanged() }
        .onFailure { error.value = it.message ?: "" }
}

/**
 * Same as the upvote helper except that it sends "down".
 */
private suspend fun downvoteWallPost(
    api: ApiClient,
    post: WallPost,
    onChanged: () -> Unit,
    error: MutableState<String>,
) {
    runCatching { api.reactToWallPost(post.id, "down") }
        .onSuccess { onChanged() }
        .onFailure { error.value = it.message ?: "" }
}

/**
 * Shows the first unfinished 3v3 duel as two cards, followed by the ranking. A successful vote
 * reloads both, and either side can be reported as a user.
 */
@Composable
fun DuelsScreen(padding: PaddingValues, onOpenProfile: (Int) -> Unit) {
    val api = rememberApi()
    val scope = rememberCoroutineScope()
    var pair by remember { mutableStateOf<DuelPair?>(null) }
    var ranking by remember { mutableStateOf(emptyList<DuelRankingItem>()) }
    var error by remember { mutableStateOf("") }
    var report by remember { mutableStateOf<ReportTarget?>(null) }
    // Loads the ranking and the first unfinished duel.
    fun reload() {
        // The error is cleared at the start of every reload. Each API call has its own
        // runCatching, so one failing call does not stop the next one.
        scope.launch {
            error = ""
            runCatching {
                // A failed ranking call shows an empty ranking and sets the error, and the method
                // still goes on to the duels.
                ranking = runCatching { api.duelRanking() }.getOrElse { exc: Throwable ->
                    error = exc.message ?: "Chyba"
                    emptyList()
                }
                // A failed duels call counts as no duels. Otherwise the first duel with finished
                // false is picked and its pair is loaded by id; if that fails, pair becomes null
                // and the error is set.
                runCatching { api.duels() }.getOrNull()?.firstOrNull { !it.finished }?.let {
                    pair = runCatching { api.duelPair(it.id) }.getOrElse { exc: Throwable ->
                        error = exc.message ?: "Chyba"
                        null
                    }
                }
            }
        }
    }
    // The ranking and the duel load once when the screen enters composition.
    LaunchedEffect(Unit) { reload() }
    report?.let { target ->
        ReportContentDialog(targetTitle = target.title, onDismiss = { report = null }) { reason, details ->
            scope.launch {
                // Unlike the wall and profile screens, this dialog closes only after a successful
                // report; after a failure it stays open.
                runCatching { api.report(target.type, target.id, reason, details) }.onSuccess { report = null }
            }
        }
    }
    LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Items in order: title, an error line while it is non-blank, the duel card if a pair
        // loaded, then the ranking.
        item { Text("3v3 duely", fontWeight = FontWeight.Bold, fontSize = 22.sp) }
        if (error.isNotBlank()) item { Text(error, color = MaterialTheme.colorScheme.error) }
        pair?.let { p ->
            item {
                // A card's vote button votes for that side with an empty second argument. A
                // successful vote reloads to show the next unfinished duel and the updated ranking.
                // Failed votes are ignored.
                DuelPairCard(p, api, {
                    scope.launch { runCatching { api.voteDuel(p.first.id, "") }.onSuccess { reload() } }
                }, {
                    scope.launch { runCatching { api.voteDuel(p.second.id, "") }.onSuccess { reload() } }
                }, onOpenProfile, { report = ReportTarget("user", p.first.id.toLong(), p.first.username) }, { report = ReportTarget("user", p.second.id.toLong(), p.second.username) })
            }
        }
        item { Text("Žebříček", fontWeight = FontWeight.Bold, fontSize = 18.sp) }
        // The index starts at 0, so the first ranking entry is labelled "#1"; entries are keyed by
        // user id.
        itemsIndexed(ranking, key = { _, r -> r.id }) { index, r ->
            ProfileRow("#${index + 1} ${r.username}", "${r.winPercent} % · ${r.wins} výhry z ${r.duelCount} duelů", "Profil") { onOpenProfile(r.id) }
        }
    }
}

@Composable
private fun DuelPairCard(pair: DuelPair, api: ApiClient, onLeft: () -> Unit, onRight: () -> Unit, onOpenProfile: (Int) -> Unit, onReportLeft: () -> Unit, onReportRight: () -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
        // Card order matters: the left card votes for the first profile and the right one for the
        // second.
        Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both cards use weight(1f), so each takes half of the row's width.
            DuelCard(pair.first, api, Modifier.weight(1f), onOpenProfile, onReportLeft, onLeft)
            DuelCard(pair.second, api, Modifier.weight(1f), onOpenProfile, onReportRight, onRight)
        }
    }
}

/**
 * The defaults match the slider start values in SettingsScreen. colsPerRow is an Int, while its
 * slider yields a Float.
 */
data class ChatSettings(val bubbleAlpha: Float = 0.18f, val bubbleScale: Float = 1f, val fontScale: Float = 1f, val colsPerRow: Int = 15)

/**
 * Carries only the version string shown in the settings.
 */
data class AppInfo(val version: String)

/**
 * The sliders start from fixed values each time this screen enters composition, not from settings
 * applied earlier. Changes reach the rest of the app only when "Použít" sends them to onApply.
 */
@Composable
fun SettingsScreen(padding: PaddingValues, info: AppInfo, onApply: (ChatSettings) -> Unit, onLogout: () -> Unit, onUpdate: () -> Unit) {
    var alpha by remember { mutableFloatStateOf(0.18f) }
    var scale by remember { mutableFloatStateOf(1f) }
    var font by remember { mutableFloatStateOf(1f) }
    var cols by remember { mutableFloatStateOf(15f) }
    LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Vzhled zpráv", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    SettingSlider("Průhlednost bublin", alpha, 0f..1f) { alpha = it }
                    SettingSlider("Zvětšení bublin", scale, 0.7f..1.7f) { scale = it }
                    SettingSlider("Zvětšení písma", font, 0.7f..1.6f) { font = it }
                    SettingSlider("Znaků na řádek", cols, 9f..24f) { cols = it }
                    // cols.toInt() truncates: the slider has no steps, so a position of 14.8 gives
                    // 14 characters per row.
                    Button(onClick = { onApply(ChatSettings(alpha, scale, font, cols.toInt())) }, modifier = Modifier.fillMaxWidth()) { Text("Použít") }
                }
            }
        }
        item {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("O aplikaci", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    Text("Verze ${info.version}")
                    Button(onClick = onUpdate, modifier = Modifier.fillMaxWidth()) { Text("Zkontrolovat aktualizaci") }
                }
            }
        }
        // The logout button sits in the last item and only calls onLogout.
        item { Button(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("Odhlásit") } }
    }
}

@Composable
private fun SettingSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    // The label is drawn above its slider; the slider reports every new value to onChange, which
    // writes it back into the caller's state.
    Text(label)
    Slider(value, onChange, valueRange = range)
}

/**
 * The avatar fills the card's width, is 150 dp tall with rounded corners, and opens the profile on
 * tap. The vote button calls onVote, and the text button calls onReport.
 */
@Composable
private fun DuelCard(profile: DuelProfile, api: ApiClient, modifier: Modifier, onOpenProfile: (Int) -> Unit, onReport: () -> Unit, onVote: () -> Unit) {
    Card(modifier = modifier) {
        Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            ProfileAvatar(profile.profilePhoto, profile.username, api,
                Modifier.fillMaxWidth().height(150.dp).clickable { onOpenProfile(profile.id) }, true)
            Text(profile.username, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Button(onVote, modifier = Modifier.fillMaxWidth()) { Text("Better orientation") }
            TextButton(onReport) { Text("Report") }
        }
    }
}

// Content of a wall post card: the author row with avatar and optional report button,
// the post text, and the up/down reaction buttons.
@Composable
internal fun ColumnScope.WallPostCardContent(post: WallPost, api: ApiClient, onOpenProfile: (String) -> Unit, showReport: Boolean, onReport: () -> Unit, onReact: (String) -> Unit) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The avatar is 42 dp, and tapping it passes post.username to onOpenProfile.
            ProfileAvatar(post.profilePhoto, post.username, api, Modifier.size(42.dp).clickable { onOpenProfile(post.username) })
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(post.username, fontWeight = FontWeight.Bold)
                Text(post.createdAt, style = MaterialTheme.typography.labelSmall)
            }
            // The flag button appears only when showReport is true.
            if (showReport) IconButton(onClick = onReport) { Icon(Icons.Default.Flag, contentDescription = null) }
        }
        Text(post.content)
        Row {
            // The counts come from the post as loaded; they change on screen only when the caller
            // reloads the posts.
            OutlinedButton(onClick = { onReact("up") }) { Icon(Icons.Default.ThumbUp, null); Text(" ${post.upCount}") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { onReact("down") }) { Icon(Icons.Default.ThumbDown, null); Text(" ${post.downCount}") }
        }
    }
}

@Composable
fun ProfileAvatar(photoPath: String, username: String, api: ApiClient, modifier: Modifier, rounded: Boolean = false) {
    // Relative photo paths are resolved under "uploads/"; absolute URLs are kept as they are.
    val url = remember(photoPath) {
        val path = photoPath.trim()
        api.mediaUrl(if (path.isBlank()) "" else if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("uploads/")) path else "uploads/$path")
    }
    // Keyed on the url, so a new photo resets the bitmap to null and the initial letter shows
    // again until the new image loads.
    var bmp by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    // The effect restarts when the url changes, which cancels the old load. The download runs on
    // the IO dispatcher, and a blank url sets no bitmap.
    LaunchedEffect(url) { bmp = if (url.isNotBlank()) withContext(Dispatchers.IO) { loadBitmap(url) } else null }
    // rounded gives a 16 dp rounded rectangle, as in the duel cards; otherwise the avatar is
    // clipped to a circle.
    val shape = if (rounded) RoundedCornerShape(16.dp) else CircleShape
    Box(modifier.clip(shape).background(MaterialTheme.colorScheme.primaryContainer), contentAlignment = Alignment.Center) {
        val current = bmp
        // The image is cropped to fill the shape. Without a bitmap, the first character of the
        // name is shown in upper case, or "?" for an empty name.
        if (current != null) Image(current, username, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Text(username.take(1).uppercase().ifBlank { "?" }, fontWeight = FontWeight.Bold)
    }
}

/**
 * Builds a new ApiClient from the current Android context each time it is called; nothing is
 * remembered between calls.
 */
@Composable private fun rememberApi() = ApiClient(androidx.compose.ui.platform.LocalContext.current)

/** Downloads and decodes an image; null when it can't be fetched or decoded. */
private fun loadBitmap(url: String): ImageBitmap? = runCatching {
    // openStream is closed by use. decodeStream can return null for data it cannot decode, and any
    // thrown exception also ends as null.
    URI(url).toURL().openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
}.getOrNull()
