/*
 * Shows one private conversation in its own activity, using the friend id, name and photo passed
 * as intent extras. On start it checks for a stored token and then loads the signed-in user
 * through the API. A missing token or a failed call shows an error message, and a spinner stays up
 * until the user arrives. The chat screen is built only once the user is loaded and the extras are
 * usable.
 */
package cz.melvavio.orischat

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.AppPreferences
import cz.melvavio.orischat.data.FriendItem
import cz.melvavio.orischat.data.SessionUser
import cz.melvavio.orischat.ui.ORISchatTheme
import cz.melvavio.orischat.ui.PrivateChatScreen

class BubbleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // A missing friend_id becomes 0, which the check below reports as a conversation that was
        // not found.
        val friendId = intent.getIntExtra("friend_id", 0)
        val friendName = intent.getStringExtra("friend_name").orEmpty()
        val friendPhoto = intent.getStringExtra("friend_photo").orEmpty()

        setContent {
            ORISchatTheme {
                var user by remember { mutableStateOf<SessionUser?>(null) }
                var error by remember { mutableStateOf("") }

                LaunchedEffect(Unit) {
                    if (AppPreferences(this@BubbleActivity).token.isBlank()) {
                        error = "Nejste přihlášený."
                        return@LaunchedEffect
                    }
                    // If the exception has no message, the fixed fallback text is shown instead.
                    runCatching { ApiClient(this@BubbleActivity).me() }
                        .onSuccess { user = it }
                        .onFailure { error = it.message ?: "Přihlášení vypršelo." }
                }

                when {
                    // The branch order matters: an error wins over loading, so the extras are
                    // checked only after the user has loaded.
                    error.isNotBlank() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(error) }
                    user == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                    friendId < 1 || friendName.isBlank() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Konverzace nebyla nalezena.") }
                    else -> {
                        val friend = FriendItem(friendId, friendName, 0, "", friendPhoto)
                        // The user is non-null here because the earlier branch catches null.
                        PrivateChatScreen(PaddingValues(top = 8.dp), user!!, friend, true)
                    }
                }
            }
        }
    }
}
