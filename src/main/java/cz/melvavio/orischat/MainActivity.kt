/*
 * Hosts the whole Compose UI in one activity and picks the screen from the AppViewModel session.
 * It shows a spinner while loading, the login screen when logged out, the first moderator warning
 * until it is acknowledged, and otherwise the main app. A friend named in an intent's extras is
 * kept in Compose state, handed to the main app, and cleared through the callback passed with it.
 */
package cz.melvavio.orischat

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cz.melvavio.orischat.data.FriendItem
import cz.melvavio.orischat.data.WarningItem
import cz.melvavio.orischat.ui.AuthScreen
import cz.melvavio.orischat.ui.ExtendedMainApp
import cz.melvavio.orischat.ui.ORISchatTheme
import cz.melvavio.orischat.ui.OrisNavy

class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels()

    // The friend whose chat a message notification opens, until the app has shown it.
    private var deepLinkFriend by mutableStateOf<FriendItem?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The launching intent is read before setContent, so a deep link is already in state for
        // the first frame.
        readDeepLink(intent)

        setContent {
            ORISchatTheme {
                // collectAsStateWithLifecycle stops collecting while the activity is below STARTED
                // and resumes afterwards.
                val session by viewModel.session.collectAsStateWithLifecycle()
                val busy by viewModel.busy.collectAsStateWithLifecycle()
                val error by viewModel.error.collectAsStateWithLifecycle()

                when (val state = session) {
                    SessionState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                    SessionState.LoggedOut -> AuthScreen(busy, error, viewModel::clearError, viewModel::login)
                    is SessionState.Warnings -> WarningScreen(state.warnings.first(), busy, error) { viewModel.acknowledgeWarning(it) }
                    is SessionState.LoggedIn -> ExtendedMainApp(state.user, deepLinkFriend, { deepLinkFriend = null }, viewModel::logout)
                }
            }
        }
    }

    /**
     * Handles intents delivered to the activity while it is already running, so a notification
     * tapped with the app open still sets the deep-link friend.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this newest one instead of the launching
        // intent.
        setIntent(intent)
        readDeepLink(intent)
    }

    // The extras are the ones BubbleActivity reads; an intent without a friend leaves the app as it is.
    private fun readDeepLink(intent: Intent) {
        val friendId = intent.getIntExtra("friend_id", 0)
        val friendName = intent.getStringExtra("friend_name").orEmpty()
        // A positive id and a non-blank name are both required. For example, friend_id 12 without
        // friend_name is ignored, and any earlier deep link stays set. A missing photo becomes an
        // empty string.
        if (friendId > 0 && friendName.isNotBlank()) {
            deepLinkFriend = FriendItem(friendId, friendName, 0, "", intent.getStringExtra("friend_photo").orEmpty())
        }
    }
}

/** A moderator's warning, shown one at a time until each is acknowledged. */
@Composable
private fun WarningScreen(warning: WarningItem, busy: Boolean, error: String, onAcknowledge: (WarningItem) -> Unit) {
    Box(Modifier.fillMaxSize().background(OrisNavy).padding(20.dp), contentAlignment = Alignment.Center) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Varování od moderátora", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text(warning.message)
                Text("${warning.moderatorName} · ${warning.createdAt}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                // Disabled while busy. The error from the last attempt shows above the button.
                Button(onClick = { onAcknowledge(warning) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Rozumím") }
            }
        }
    }
}
