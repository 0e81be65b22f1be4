/*
 * Renders a titled group of five labelled switches, one per profile field, under a short hint
 * line. It keeps no state: each switch shows the Boolean it is given and reports a toggle through
 * its paired callback, so the caller must store the new value and pass it back.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ProfileVisibilityFields(
  showEmail: Boolean,
  onShowEmailChange: (Boolean) -> Unit,
  showCity: Boolean,
  onShowCityChange: (Boolean) -> Unit,
  showRegion: Boolean,
  onShowRegionChange: (Boolean) -> Unit,
  showBirthDate: Boolean,
  onShowBirthDateChange: (Boolean) -> Unit,
  showMessage: Boolean,
  onShowMessageChange: (Boolean) -> Unit
) {
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text("Viditelnost údajů", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    Text(
      "Určete, které údaje uvidí ostatní uživatelé.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall
    )
    // The call order sets the on-screen order of the switches, and each label is tied to its own
    // value and callback, so swapped arguments would link a label to the wrong field.
    VisibilityToggle("E-mail", showEmail, onShowEmailChange)
    VisibilityToggle("Město", showCity, onShowCityChange)
    VisibilityToggle("Kraj / oblast", showRegion, onShowRegionChange)
    VisibilityToggle("Datum narození", showBirthDate, onShowBirthDateChange)
    VisibilityToggle("Text profilu", showMessage, onShowMessageChange)
  }
}

@Composable
private fun VisibilityToggle(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
  Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
    // Weight 1f gives the label all the width the switch leaves, which pushes the switch to the
    // row's right edge.
    Text(title, modifier = Modifier.weight(1f))
    Switch(checked = checked, onCheckedChange = onCheckedChange)
  }
}
