package cz.melvavio.orischat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.FriendItem
import cz.melvavio.orischat.data.SessionUser
import cz.melvavio.orischat.data.UserSummary
import kotlinx.coroutines.delay

// Lists the user's friends and searches other profiles by the typed query.
@Composable
fun PeopleScreen(
    padding: PaddingValues,
    user: SessionUser,
    onOpenProfile: (Int) -> Unit,
    onOpenFriend: (FriendItem) -> Unit,
) {
    val api = rememberApi()
    // Saveable so the typed text survives recreation; the fetched lists are refetched instead.
    var query by rememberSaveable { mutableStateOf("") }
    var users by remember { mutableStateOf<List<UserSummary>>(emptyList()) }
    var friends by remember { mutableStateOf<List<FriendItem>>(emptyList()) }
    var error by remember { mutableStateOf("") }

    // Keyed on query, so every keystroke cancels the previous run while it is still in delay();
    // only a query left unchanged for 250 ms reaches the API. It also runs once on first
    // composition with the empty query.
    LaunchedEffect(query) {
        // Debounce typing before hitting the API.
        delay(250)
        // friends() runs first, so if it throws, searchProfiles() is skipped and users keeps its
        // previous value.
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
        if (friends.isNotEmpty()) {
            item { Text("Přátelé", fontWeight = FontWeight.Bold) }
            // Friends and search results can contain the same id, and LazyColumn keys must be
            // unique across the whole list; the "f" and "u" prefixes keep them apart.
            items(friends, key = { "f${it.id}" }) { friend ->
                ProfileRow(
                    title = "${friend.name} ${friend.surname}",
                    subtitle = "@${friend.uname} • ${if (friend.online) "online" else "offline"} • ${friend.publicKey?.fingerprint().orEmpty()}",
                    action = "Chat",
                    onClick = { onOpenFriend(friend) },
                )
            }
        }
        item { Text(if (query.isBlank()) "Profily" else "Výsledky", fontWeight = FontWeight.Bold) }
        // The signed-in user is filtered out so their own profile never appears in the results.
        items(users.filter { it.id != user.id }, key = { "u${it.id}" }) { profile ->
            ProfileRow(
                title = "${profile.name} ${profile.surname}",
                subtitle = "@${profile.uname}${profile.claimedAt?.let { " • ověřeno ${shortDate(it)}" }.orEmpty()}",
                action = "Profil",
                onClick = { onOpenProfile(profile.id) },
            )
        }
    }
}
