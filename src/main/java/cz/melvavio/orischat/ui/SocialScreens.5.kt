package cz.melvavio.orischat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cz.melvavio.orischat.data.FriendItem
import cz.melvavio.orischat.data.SessionUser
import cz.melvavio.orischat.data.UserProfile
import cz.melvavio.orischat.data.WallPost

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
    // Keyed on userId so switching to another user drops the previous profile instead of showing
    // it until the new load finishes.
    val profileState = remember(userId) { mutableStateOf<UserProfile?>(null) }
    val profile by profileState
    val postsState = remember(userId) { mutableStateOf<List<WallPost>>(emptyList()) }
    val posts by postsState
    // rememberSaveable keeps an unsent draft across configuration changes, and the userId key
    // starts a fresh draft for each profile.
    val statusState = rememberSaveable(userId) { mutableStateOf("") }
    var status by statusState
    val reportState = remember { mutableStateOf<ReportTarget?>(null) }
    var report by reportState
    val errorState = remember { mutableStateOf("") }
    val error by errorState

    // Load the profile and wall whenever the viewed user changes.
    LaunchedEffect(userId) {
        reloadUserProfile(scope, api, userId, profileState, postsState, errorState)
    }

    // The dialog is shown while a target is set; dismissing it clears the target.
    report?.let { target ->
        ReportContentDialog(
            title = target.title,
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
        // Until the profile loads it stays null, so the header and composer are skipped while the
        // error and wall rows still render.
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
                            FilledTonalButton(onClick = { openGallery(onOpenGallery, current) }) { Text("") }
                            // Chat is offered only for another user who is already a friend.
                            if (!current.isSelf && current.isFriend) FilledTonalButton(onClick = { openChat(onOpenChat, current) }) { Text("") }
                        }
                        // Only another user's existing photo can be reported, never your own or an
                        // empty one.
                        if (!current.isSelf && current.profilePhoto.isNotBlank()) TextButton(onClick = { report = ReportTarget("profile_photo", current.id, "Profilov\u00e1 fotografie ${current.username}") }) { Text("") }
                    }
                }
            }
            // The post composer appears only on your own profile.
            if (current.isSelf) {
                item {
                    // The button stays disabled while the draft is blank, so empty posts are never
                    // submitted.
                    Card { Column(Modifier.padding(12.dp)) { OutlinedTextField(status, { status = it }, Modifier.fillMaxWidth(), label = { Text("") }, minLines = 3); Button(onClick = { submitPost(scope, api, userId, current, statusState, profileState, postsState, errorState) }, enabled = status.isNotBlank()) { Text("") } } }
                }
            }
        }
        if (error.isNotBlank()) item { Text(error, color = MaterialTheme.colorScheme.error) }
        item { Text("") }
        // Keys must be unique post ids; LazyColumn rejects duplicate keys, and stable keys keep
        // row state attached to the right post across reloads.
        items(posts, key = { it.id }) { post -> postItem(post, api, scope, profileState, userId, postsState, currentUser, errorState, reportState) }
    }
}
