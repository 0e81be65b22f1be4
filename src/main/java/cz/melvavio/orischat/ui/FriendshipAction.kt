/*
 * Shows a card that fetches the friendship relation between the current user and a viewed profile
 * and offers the actions that relation allows. A LaunchedEffect keyed on the profile id calls
 * load, which stores the fetched status string, and the when block turns that string into buttons.
 * Each button hands a client call to run, which shows the returned message and then reloads the
 * status. Every failure reaches onError, with a fixed fallback text when the exception has no
 * message.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cz.melvavio.orischat.data.FriendshipClient
import kotlinx.coroutines.launch

@Composable
fun FriendshipActionCard(
    myUserId: Int,
    profileUserId: Int,
    username: String,
    onError: (String) -> Unit
) {
    // The card is drawn only for two positive ids that differ, so it never appears on the user's
    // own profile or with an unset id.
    if (myUserId < 1 || profileUserId < 1 || myUserId == profileUserId) return
    val context = LocalContext.current
    val repository = remember(context) { FriendshipClient(context.applicationContext) }
    val scope = rememberCoroutineScope()
    // Keyed on profileUserId, so opening another profile resets the status to "loading" and the
    // message to empty. The saveable values come back after recreation.
    val status = rememberSaveable(profileUserId) { mutableStateOf("loading") }
    // Plain remember, so busy starts as false again after recreation.
    val busy = remember { mutableStateOf(false) }
    val message = rememberSaveable(profileUserId) { mutableStateOf("") }

    // On failure the status becomes "error", which the when block does not match, so the card
    // shows no buttons.
    fun load() {
        scope.launch {
            runCatching { repository.relation(profileUserId) }
                .onSuccess { status.value = it.status }
                .onFailure { status.value = "error"; onError(it.message ?: "Stav přátelství se nepodařilo načíst.") }
        }
    }
    // Returns early while busy is true, and every button is disabled then too, so two actions
    // cannot overlap.
    fun run(block: suspend () -> String) {
        if (busy.value) return
        busy.value = true
        scope.launch {
            // The also block runs after success or failure, so busy is always cleared. It is
            // cleared as soon as the new load is launched, not when that load finishes.
            runCatching { block() }
                .onSuccess { message.value = it; load() }
                .onFailure { onError(it.message ?: "Akce přátelství se nezdařila.") }
                .also { busy.value = false }
        }
    }
    // Runs once for each profile id, so the status is fetched again whenever the profile changes.
    LaunchedEffect(profileUserId) { load() }

    Card {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Přátelství", fontWeight = FontWeight.Bold)
            when (status.value) {
                "loading" -> CircularProgressIndicator()
                "none" -> Button(onClick = { run { repository.sendRequest(profileUserId).message } }, enabled = !busy.value) { Text("+ Přidat $username do přátel") }
                "sent" -> { Text("Žádost čeká na vyřízení."); OutlinedButton(onClick = { run { repository.cancel(profileUserId).message } }, enabled = !busy.value) { Text("Zrušit žádost") } }
                "received" -> { Text("$username vám poslal žádost o přátelství."); Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { Button(onClick = { run { repository.accept(profileUserId).message } }, enabled = !busy.value) { Text("Přijmout") }; OutlinedButton(onClick = { run { repository.reject(profileUserId).message } }, enabled = !busy.value) { Text("Odmítnout") } } }
                "friends" -> { Text("✔ Jste přátelé", color = MaterialTheme.colorScheme.primary); TextButton(onClick = { run { repository.remove(profileUserId).message } }, enabled = !busy.value) { Text("Odebrat z přátel") } }
                else -> {}
            }
            // Shows only the message from the last action that succeeded.
            if (message.value.isNotBlank()) Text(message.value, color = MaterialTheme.colorScheme.primary)
        }
    }
}
