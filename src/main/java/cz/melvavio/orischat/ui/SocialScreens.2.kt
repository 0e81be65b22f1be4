package cz.melvavio.orischat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.melvavio.orischat.data.SessionUser
import cz.melvavio.orischat.data.WallPost

// Wall feed: post input card, error line and the list of posts.
@Composable
fun WallScreen(padding: PaddingValues, user: SessionUser, onOpenProfile: (Int) -> Unit) {
    val api = rememberApi()
    val scope = rememberCoroutineScope()
    val posts = remember { mutableStateOf<List<WallPost>>(emptyList()) }
    // The draft is saveable so typed text survives configuration changes, while posts and error
    // are refetched instead.
    val input = rememberSaveable { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val reportTarget = remember { mutableStateOf<ReportTarget?>(null) }

    // Keyed on Unit, so the wall loads once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reloadWall(scope, api, posts, error) }
    // The dialog stays shown while a target is set; dismissing it clears the target.
    reportTarget.value?.let { target ->
        ReportContentDialog(target.title, { reportTarget.value = null }) { category, reason ->
            submitWallReport(scope, api, target, reportTarget, category, reason)
        }
    }

    LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Text(strings().wallTitle, style = MaterialTheme.typography.titleLarge) }
        item {
            Card {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    OutlinedTextField(value = input.value, onValueChange = { input.value = it }, label = { Text(strings().wallPlaceholder) }, modifier = Modifier.fillMaxWidth(), minLines = 3)
                    // Whitespace-only drafts keep the button disabled.
                    Button(onClick = { submitWallPost(scope, api, input, posts, error) }, enabled = input.value.isNotBlank()) { Text(strings().wallPost) }
                }
            }
        }
        // An empty or blank error string means no error row.
        if (error.value.isNotBlank()) item { Text(error.value, color = MaterialTheme.colorScheme.error) }
        // Keying by post id keeps each card tied to its post when the list is reloaded or a post
        // is removed. Duplicate ids in one list would make LazyColumn throw.
        items(posts.value, key = { it.id }) { post ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        AuthorLink(post.userId, post.username, post.avatar, AvatarImage, onOpenProfile)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(post.createdAt, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // Delete appears for the post's author or for any admin.
                            if (post.userId == user.id || user.isAdmin) TextButton(onClick = { deleteWallPost(scope, api, post.id, posts, error) }) { Text(strings().delete) }
                            // Reporting is offered only to users with a positive id, and also on
                            // their own posts.
                            if (user.id > 0) TextButton(onClick = { reportTarget.value = ReportTarget("wall_post", post.id, strings().reportWallPost) }) { Text(strings().report) }
                        }
                    }
                    SelectionContainer {
                        Text(post.content, style = MaterialTheme.typography.bodyLarge, textAlign = messageTextAlign(post.content))
                    }
                }
            }
        }
    }
}
