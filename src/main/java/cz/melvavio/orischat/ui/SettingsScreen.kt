package cz.melvavio.orischat.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import cz.melvavio.orischat.BuildConfig
import cz.melvavio.orischat.data.AppPreferences
import cz.melvavio.orischat.data.SessionUser
import cz.melvavio.orischat.notifications.MessagePollingService
import cz.melvavio.orischat.notifications.NotificationChannels

/**
 * The account, message notifications (on/off, silent, sound) and the app version.
 */
@Composable
fun SettingsScreen(padding: PaddingValues, user: SessionUser) {
    val context = LocalContext.current
    // Kept across recompositions so the preferences object is built once per screen entry.
    val prefs = remember { AppPreferences(context) }
    // The three states start from the stored values; each handler writes the preference first and
    // then the state, so the two stay equal.
    var enabled by remember { mutableStateOf(prefs.notificationsEnabled) }
    var silent by remember { mutableStateOf(prefs.notificationSilent) }
    var soundUri by remember { mutableStateOf(prefs.notificationSoundUri) }

    // A changed sound or silence gets its own channel; the previous one is dropped.
    fun refreshChannel() {
        // The channel for the current settings is created before the others are deleted, so one
        // always exists for new notifications.
        NotificationChannels.ensureMessageChannel(context)
        NotificationChannels.deleteOldMessageChannels(context)
    }

    // Reads the stored flag at result time, so turning the switch off while the dialog is open
    // keeps the service stopped. A denial starts nothing but leaves the switch on.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && prefs.notificationsEnabled) MessagePollingService.start(context)
    }
    val ringtoneLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Either the intent or the extra may be missing; both give null. IntentCompat picks
            // the typed or untyped getter by Android version.
            val picked = result.data?.let { IntentCompat.getParcelableExtra(it, RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java) }
            // A null pick is stored as an empty string, which this screen shows as the default
            // sound. A cancelled picker does not reach here and changes nothing.
            prefs.notificationSoundUri = picked?.toString().orEmpty()
            // Read back from the preferences so the shown value is the stored one.
            soundUri = prefs.notificationSoundUri
            refreshChannel()
        }
    }

    LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text("Nastavení", style = MaterialTheme.typography.titleLarge) }
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Účet", fontWeight = FontWeight.Bold)
                    Text(user.username)
                    Text(user.email, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Upozornění", fontWeight = FontWeight.Bold)
                    // The preference is written before the permission request, because the
                    // request's callback reads it.
                    SettingSwitch("Upozornění na nové zprávy", enabled) { on ->
                        prefs.notificationsEnabled = on
                        enabled = on
                        if (!on) {
                            MessagePollingService.stop(context)
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                        ) {
                            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            MessagePollingService.start(context)
                        }
                    }
                    SettingSwitch("Tichá upozornění", silent) { on ->
                        prefs.notificationSilent = on
                        silent = on
                        refreshChannel()
                    }
                    // Disabled while silent, since a silent channel carries no sound to pick.
                    OutlinedButton(
                        onClick = {
                            ringtoneLauncher.launch(
                                Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                                    .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                                    .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, soundUri.takeIf { it.isNotBlank() }?.let(Uri::parse))
                            )
                        },
                        enabled = !silent
                    ) { Text(if (soundUri.isBlank()) "Zvuk: výchozí" else "Zvuk: vlastní") }
                    // Evaluated on each recomposition, so a change made in system settings shows
                    // only once something recomposes.
                    if (!NotificationChannels.notificationsAllowed(context)) {
                        Text("Systém upozornění této aplikace blokuje.", color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
        item { Text("Verze ${BuildConfig.VERSION_NAME}", color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The label takes the remaining width, which keeps the switch at the right edge.
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
