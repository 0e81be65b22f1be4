/*
 * Provides two Compose building blocks for a registration form: a birth-date field and a
 * terms-acceptance row. The caller owns the date as an ISO yyyy-MM-dd string. The field shows that
 * date as dd.MM.yyyy and opens a platform DatePickerDialog whose latest selectable day is fifteen
 * years before today. The chosen day goes back through onValueChange. The terms row is a checkbox
 * whose state the caller holds, plus a button that opens the server's terms page in another app
 * and reports any failure through onOpenError.
 */
package cz.melvavio.orischat.ui

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import cz.melvavio.orischat.data.AppPreferences
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale

@Composable
fun BirthDatePickerField(
    valueIso: String,
    onValueChange: (String) -> Unit
) {
    val context = LocalContext.current
    val czechDateFormatter = remember { DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale("cs", "CZ")) }
    // Latest permitted birth date. It is computed once and kept for as long as this composable
    // stays in the composition.
    val minAllowed = remember { LocalDate.now().minusYears(15) }
    val selectedDisplay = remember(valueIso) {
        // An empty or unparseable value becomes "", which makes the button show its placeholder
        // label.
        runCatching { LocalDate.parse(valueIso).format(czechDateFormatter) }.getOrDefault("")
    }

    Column {
        Text("Datum narození", fontWeight = FontWeight.Bold)
        // The dialog opens on the current value, or on minAllowed minus ten more years (25 years
        // ago) when the value does not parse.
        OutlinedButton(
            onClick = {
                val parsedDate = runCatching { LocalDate.parse(valueIso) }.getOrDefault(minAllowed.minusYears(10))
                DatePickerDialog(
                    context,
                    { _, year, month, day ->
                        val picked = LocalDate.of(year, month + 1, day)
                        // LocalDate.toString yields yyyy-MM-dd, the same form LocalDate.parse
                        // reads back above; month + 1 converts the picker's 0-based month.
                        onValueChange(picked.toString())
                    },
                    parsedDate.year,
                    parsedDate.monthValue - 1,
                    parsedDate.dayOfMonth
                ).apply {
                    // The cap is set to 23:59:59 of minAllowed, in the device time zone, so that
                    // the day itself stays selectable.
                    datePicker.maxDate = Calendar.getInstance().apply {
                        set(minAllowed.year, minAllowed.monthValue - 1, minAllowed.dayOfMonth, 23, 59, 59)
                    }.timeInMillis
                    show()
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Icon(Icons.Default.DateRange, contentDescription = null)
            Text(if (selectedDisplay.isBlank()) " Vybrat datum (dd.mm.rrrr)" else " $selectedDisplay")
        }
        Text(
            "Kalendář dovolí vybrat pouze datum odpovídající věku alespoň 15 let.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
fun TermsAcceptanceRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onOpenError: (String) -> Unit
) {
    val context = LocalContext.current
    // trimEnd('/') avoids a double slash when the stored server URL ends with one.
    val termsUrl = remember { "${AppPreferences(context).serverUrl.trimEnd('/')}/index.php?page=terms" }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Column {
            Text("Potvrzuji věk alespoň 15 let a souhlasím s podmínkami užití.")
            TextButton(
                onClick = {
                    runCatching {
                        // A failure, such as no app handling the view intent, is reported to the
                        // caller instead of crashing.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl)))
                    }.onFailure {
                        onOpenError("Podmínky se nepodařilo otevřít v prohlížeči.")
                    }
                },
                content = { Text("Zobrazit celé podmínky") }
            )
        }
    }
}
