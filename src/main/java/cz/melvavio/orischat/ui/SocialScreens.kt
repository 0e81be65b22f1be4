package cz.melvavio.orischat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Report-content dialog: asks for a reason and details and passes them to a submit callback.
@Composable
fun ReportContentDialog(
    targetTitle: String,
    onDismiss: () -> Unit,
    onSubmit: (String, String) -> Unit,
) {
    // rememberSaveable keeps the typed text across configuration changes. The reason starts at the
    // same default that submit falls back to.
    var reason by rememberSaveable { mutableStateOf("Nevhodný obsah") }
    var details by rememberSaveable { mutableStateOf("") }
    // Submit only calls onSubmit, never onDismiss, so closing the dialog is left to the caller.
    // Both values are trimmed, and a blank reason becomes the default text, so the reason passed
    // on is never blank.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = { onSubmit(reason.trim().ifBlank { "Nevhodný obsah" }, details.trim()) }) { Text("Odeslat") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Zrušit") } },
        title = { Text("Nahlásit obsah") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text(targetTitle)
            OutlinedTextField(reason, { reason = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Důvod") }, singleLine = true)
            // Details may be empty after trimming; only the reason gets a fallback.
            OutlinedTextField(details, { details = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Detail") }, minLines = 3)
        } }
    )
}
