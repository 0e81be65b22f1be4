package cz.melvavio.orischat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.FriendItem
import cz.melvavio.orischat.data.UserProfile
import cz.melvavio.orischat.data.WallPost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
@OptIn(ExperimentalLayoutApi::class)
fun UserProfileScreen(
    api: ApiClient,
    userId: Int,
    onBack: () -> Unit,
    onOpenGallery: (Int, String) -> Unit,
    onOpenChat: (FriendItem) -> Unit,
    ownerId: Int,
) {
    val scope = rememberCoroutineScope()
    val profileState = remember { mutableStateOf<UserProfile?>(null) }
    val postsState = remember { mutableStateOf<List<WallPost>>(emptyList()) }
    val inputState = remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf("") }
    val reportState = remember { mutableStateOf<ReportTarget?>(null) }
    // Runs on first composition and again whenever userId changes. The loading work itself is
    // launched in the screen's remembered scope.
    LaunchedEffect(userId) { reload(scope, api, userId, profileState, postsState, errorState) }
    val profile = readProfile(profileState)
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null, tint = TextPrimary) }
            Text(profile?.username ?: "Profil", color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 20.sp, modifier = Modifier.weight(1f))
            // No report flag on your own profile. The label is empty if the profile has not loaded
            // yet.
            if (userId != ownerId) IconButton(onClick = { writeReport(reportState, ReportTarget(type = "user", id = userId, userId = userId, label = profile?.username ?: "")) }) {
                Icon(Icons.Filled.Flag, contentDescription = "Nahlásit", tint = Orange)
            }
        }
        if (profile == null) {
            CircularProgressIndicator(modifier = Modifier.size(26.dp))
        } else {
            PhotoBox(photo = profile.profilePhoto, modifier = Modifier.fillMaxWidth().height(320.dp))
            Text(profile.username, color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 24.sp)
            if (!profile.about.isNullOrBlank()) Text(profile.about, color = TextSecondary)
            // A missing lastActive is replaced by fixed text.
            Text(profile.lastActive ?: "programátor se hlásí", color = Pink, fontWeight = FontWeight.SemiBold)
            if (!profile.captionTitle.isNullOrBlank()) Text(profile.captionTitle, color = TextSecondary)
            FlowRow(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                StatPill("${profile.friendsCount} přátel")
                StatPill("${profile.postsCount} příspěvků")
            }
            if (userId == ownerId) {
                Text("Tohle je tvůj profil.", color = Pink, fontWeight = FontWeight.Bold)
            } else {
                // Gallery and chat are offered only on other users' profiles.
                Button(onClick = { openGallery(onOpenGallery, profile) }) { Text("Galerie") }
                Button(onClick = { openChat(onOpenChat, profile) }) { Text("Napsat zprávu") }
            }
        }
        HorizontalDivider(color = TextPrimary.copy(alpha = 0.14f))
        Text("Příspěvky", color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        postsState.value.forEach { post ->
            Column(modifier = Modifier.fillMaxWidth().glassCard(alpha = 0.70f).padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(post.username, color = TextPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // Your own wall posts get no report flag.
                    if (post.userId != ownerId) IconButton(onClick = { writeReport(reportState, ReportTarget(type = "wall_post", id = post.id, userId = post.userId, label = post.username)) }, modifier = Modifier.size(24.dp)) {
                        Icon(Icons.Filled.Flag, contentDescription = "Nahlásit", tint = Orange, modifier = Modifier.size(14.dp))
                    }
                }
                Text(processMessage(post.message), color = TextSecondary)
            }
        }
        // Posting needs the loaded profile and a non-zero ownerId. Until both hold, the form is
        // hidden.
        if (profile != null && ownerId != 0) {
            HorizontalDivider(color = TextPrimary.copy(alpha = 0.14f))
            TextField(value = readInput(inputState), onValueChange = { writeInput(inputState, it) }, label = { Text("Napsat na zeď...") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
            Button(onClick = { sendPost(scope, inputState, api, profile, userId, profileState, postsState, errorState) }) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null); Text(" Odeslat") }
        }
        if (readError(errorState).isNotBlank()) ErrorText(readError(errorState))
    }
    // The dialog sits outside the scrolling column so it overlays the screen instead of scrolling
    // with it.
    readReport(reportState)?.let { target ->
        ReportDialog(target = target, onDismiss = { writeReport(reportState, null) }, onSubmit = { reason, details -> submitReport(scope, api, target, reportState, reason, details) })
    }
}

private fun readProfile(state: MutableState<UserProfile?>): UserProfile? = state.value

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
    scope.launch {
        runCatching {
            // The profile is written before the wall is requested, so the header appears while
            // posts load. If the profile call throws, the wall is never fetched and the spinner
            // stays.
            writeProfile(profileState, api.profile(userId))
            // If only the wall call fails, the profile stays visible and the previous post list is
            // kept.
            writePosts(postsState, api.profileWall(userId))
        }.onFailure { writeError(errorState, it.message ?: "") }
    }
}

private fun submitReport(
    scope: CoroutineScope,
    api: ApiClient,
    target: ReportTarget,
    reportState: MutableState<ReportTarget?>,
    reason: String,
    details: String,
) {
    scope.launch {
        // Report failures are swallowed. The dialog closes whether or not the request succeeded.
        runCatching { api.report(target.type, target.id, reason, details) }
        // Clearing the target is what removes the dialog, since it is shown only while reportState
        // holds a target.
        writeReport(reportState, null)
    }
}

private fun openGallery(onOpenGallery: (Int, String) -> Unit, profile: UserProfile) {
    onOpenGallery(profile.id, profile.username)
}

private fun openChat(onOpenChat: (FriendItem) -> Unit, profile: UserProfile) {
    // The chat entry is built from the profile fields already loaded, without another request.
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
    // Surrounding whitespace is trimmed, so whitespace-only input sends nothing and shows no
    // error.
    val text = readInput(inputState).trim()
    if (text.isNotBlank()) {
        scope.launch {
            // The post goes to the loaded profile's id, while the refresh below uses userId.
            runCatching { api.postWall(profile.id, text) }
                .onSuccess {
                    // Input is cleared only after a successful send, so text that failed to post
                    // stays in the field for a retry.
                    writeInput(inputState, "")
                    // A full reload refreshes both the wall and the profile counts after a post.
                    reload(scope, api, userId, profileState, postsState, errorState)
                }
                .onFailure { writeError(errorState, it.message ?: "") }
        }
    }
}
