/*
 * Shows a flag button that opens a modal dialog for reporting one item, identified by a content
 * type string and a numeric id. ReportAction holds only whether the dialog is open. ReportDialog
 * holds the chosen reason, the optional details, and the submission state, and passes them to
 * ReportClient.submit from a coroutine. On success a toast says whether the report is new or was
 * already made, then the dialog closes. On failure the error message stays in the dialog so the
 * user can retry.
 */
package cz.melvavio.orischat.ui

import android.widget.Toast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/**
 * The reasons appear as radio choices, and the first entry is the default selection. The chosen
 * string itself is what gets submitted, so reordering the list changes the default and editing an
 * entry changes the submitted value.
 */
private val reportReasons = listOf(
    "Urážky nebo obtěžování",
    "Spam nebo reklama",
    "Nevhodný sexuální obsah",
    "Výhružky nebo násilí",
    "Podvod nebo vydávání se za jiného",
    "Jiný důvod",
)

@Composable
fun ReportAction(
    contentType: String,
    targetId: Long,
    contentLabel: String = "obsah",
    compact: Boolean = false,
    enabled: Boolean = true,
) {
    // Keyed by contentType and targetId, so the open flag survives recreation and starts fresh
    // when the same call site shows a different target.
    var open by rememberSaveable(contentType, targetId) { mutableStateOf(false) }

    // The button is disabled for a targetId of zero or below, so such an id can never open the
    // dialog.
    TextButton(
        onClick = { open = true },
        enabled = enabled && targetId > 0,
    ) {
        // Compact mode drops the label and keeps only the flag glyph.
        Text(if (compact) "⚑" else "⚑ Nahlásit")
    }

    if (open) {
        ReportDialog(
            contentType = contentType,
            targetId = targetId,
            contentLabel = contentLabel,
            onDismiss = { open = false },
        )
    }
}

@Composable
private fun ReportDialog(
    contentType: String,
    targetId: Long,
    contentLabel: String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // A new ReportClient is built only when the context changes, not on every recomposition.
    val client = remember(context) { ReportClient(context) }
    val scope = rememberCoroutineScope()
    // Reason and details are saved under the same keys as the open flag. Submitting and error use
    // plain remember, so they are not restored after recreation.
    var reason by rememberSaveable(contentType, targetId) { mutableStateOf(reportReasons.first()) }
    var details by rememberSaveable(contentType, targetId) { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    // Outside taps and back presses are ignored while a submission is running, so the dialog
    // cannot vanish mid-request.
    AlertDialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        title = { Text("Nahlásit $contentLabel") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Hlášení uvidí správce a moderátoři společně s okolním kontextem nebo náhledem fotografie.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text("Důvod", style = MaterialTheme.typography.titleSmall)
                // The height cap makes the reason list scroll instead of pushing the details field
                // out of view.
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 245.dp)) {
                    items(reportReasons) { item ->
                        TextButton(
                            onClick = { reason = item },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // onClick is null, so the surrounding row button takes the tap and the
                            // radio only shows the state.
                            RadioButton(selected = reason == item, onClick = null)
                            Text(item, modifier = Modifier.weight(1f).padding(start = 6.dp))
                        }
                    }
                }
                OutlinedTextField(
                    value = details,
                    onValueChange = { if (it.length <= 2000) details = it },
                    label = { Text("Doplnění") },
                    placeholder = { Text("Volitelně upřesněte problém") },
                    modifier = Modifier.fillMaxWidth(),
                    supportingText = { Text("${details.length}/2000") },
                    maxLines = 6,
                    minLines = 3,
                )
                // Error is empty until a submission fails, and it is cleared again at the start of
                // every submit.
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    submitting = true
                    error = ""
                    scope.launch {
                        runCatching {
                            client.submit(contentType, targetId, reason, details)
                        }.onSuccess { result ->
                            Toast.makeText(
                                context,
                                if (result.alreadyReported) {
                                    "Tento obsah už jste nahlásil."
                                } else {
                                    "Hlášení bylo odesláno."
                                },
                                Toast.LENGTH_LONG,
                            ).show()
                            onDismiss()
                        }.onFailure {
                            // Falls back to a generic message when the exception carries none.
                            error = it.message ?: "Hlášení se nepodařilo odeslat."
                        }
                        // Runs after either outcome, which re-enables both buttons and outside
                        // dismissal.
                        submitting = false
                    }
                },
                enabled = !submitting,
            ) { Text(if (submitting) "Odesílám…" else "Odeslat hlášení") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !submitting) { Text("Zrušit") }
        },
    )
}
