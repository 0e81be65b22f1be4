package cz.melvavio.orischat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.melvavio.orischat.data.DuelPair
import cz.melvavio.orischat.data.DuelRankingItem
import kotlinx.coroutines.launch

@Composable
fun DuelsScreen(padding: PaddingValues, onOpenProfile: (Int) -> Unit) {
    val api = rememberApi()
    val scope = rememberCoroutineScope()
    var pair by remember { mutableStateOf<DuelPair?>(null) }
    var ranking by remember { mutableStateOf(emptyList<DuelRankingItem>()) }
    var error by remember { mutableStateOf("") }
    var report by remember { mutableStateOf<ReportTarget?>(null) }
    // Loads the ranking and the first unfinished duel.
    fun reload() {
        scope.launch {
            // The error is cleared first so only failures from this pass show. Each call below
            // catches its own failure, so one failing load does not stop the others.
            error = ""
            runCatching {
                // A failed ranking load empties the list and shows the message, or the generic
                // text when the message is null.
                ranking = runCatching { api.duelRanking() }.getOrElse { exc: Throwable ->
                    error = exc.message ?: "Chyba"
                    emptyList()
                }
                // A failed duel list load is swallowed. Like a list with no unfinished duel, it
                // leaves pair as it was.
                runCatching { api.duels() }.getOrNull()?.firstOrNull { !it.finished }?.let {
                    // If loading the pair fails, pair becomes null and the duel card disappears.
                    pair = runCatching { api.duelPair(it.id) }.getOrElse { exc: Throwable ->
                        error = exc.message ?: "Chyba"
                        null
                    }
                }
            }
        }
    }
    // Keyed on Unit, so the first load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }
    report?.let { target ->
        ReportContentDialog(targetTitle = target.title, onDismiss = { report = null }) { reason, details ->
            scope.launch {
                // Only a successful report closes the dialog. On failure it stays open and nothing
                // is shown.
                runCatching { api.report(target.type, target.id, reason, details) }.onSuccess { report = null }
            }
        }
    }
    LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Text("3v3 duely", fontWeight = FontWeight.Bold, fontSize = 22.sp) }
        if (error.isNotBlank()) item { Text(error, color = MaterialTheme.colorScheme.error) }
        pair?.let { p ->
            item {
                // Tapping a row votes for that side with an empty second argument. A successful
                // vote reloads to show the next unfinished duel and the updated ranking. Failed
                // votes are ignored.
                DuelPairCard(p, {
                    scope.launch { runCatching { api.voteDuel(p.left.id, "") }.onSuccess { reload() } }
                }, {
                    scope.launch { runCatching { api.voteDuel(p.right.id, "") }.onSuccess { reload() } }
                }, onOpenProfile, { report = ReportTarget(p.left.name, "user", p.left.id) }, { report = ReportTarget(p.right.name, "user", p.right.id) })
            }
        }
        item { Text("Žebříček", fontWeight = FontWeight.Bold, fontSize = 18.sp) }
        // Keys must be unique within the LazyColumn, and a repeated id throws.
        items(ranking, key = { it.id }) { r ->
            RankingRows(listOf("#${r.rank} ${r.name}" to "${r.elo} Elo · ${r.wins} výhry"), onOpenProfile)
        }
    }
}

@Composable
private fun DuelPairCard(pair: DuelPair, onLeft: () -> Unit, onRight: () -> Unit, onOpenProfile: (Int) -> Unit, onReportLeft: () -> Unit, onReportRight: () -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
        // Row order matters: onOpenRow index 0 votes left and index 1 votes right, matching the
        // two labels.
        RankingRows(
            listOf("${pair.left.name} · ${pair.left.elo} Elo · ${pair.left.wins} výhry" to "tap = hlasovat/profil", "${pair.right.name} · ${pair.right.elo} Elo · ${pair.right.wins} výhry" to "tap = hlasovat/profil"),
            onOpenProfile,
            onReport = listOfNotNull(
                pair.left.userId.takeIf { it > 0 }?.let {
                    {
                        onReportLeft()
                    }
                },
                pair.right.userId.takeIf { it > 0 }?.let {
                    {
                        onReportRight()
                    }
                }
            ),
            onOpenRow = listOf(onLeft, onRight)
        )
    }
}

@Composable
fun ArenaScreen(padding: PaddingValues, onOpenProfile: (Int) -> Unit) {
    val api = rememberApi()
    val scope = rememberCoroutineScope()
    var summary by remember { mutableStateOf(FameSummary()) }
    var arena by remember { mutableStateOf(emptyList<GladiatorFight>()) }
    var warrior by remember { mutableStateOf(emptyList<WarriorQuestion>()) }
    var error by remember { mutableStateOf("") }
    var answer by remember { mutableStateOf("") }
    var report by remember { mutableStateOf<ReportTarget?>(null) }
    fun reload() {
        scope.launch {
            // All three loads share one runCatching. A failure stops the later loads and keeps the
            // results already assigned, and error is cleared only after all three succeed.
            runCatching {
                summary = api.fameSummary()
                arena = api.gladiatorLeaderboard()
                warrior = api.leaderboard()
                error = ""
            }.onFailure { error = it.message ?: "Chyba" }
        }
    }
    LaunchedEffect(Unit) { reload() }
    report?.let { target ->
        ReportContentDialog(targetTitle = target.title, onDismiss = { report = null }) { reason, details ->
            scope.launch {
                // The success message goes on the error line. On failure the dialog stays open and
                // the message is shown.
                runCatching { api.report(target.type, target.id, reason, details) }.fold(
                    { report = null; error = "Nahlášeno" },
                    { error = it.message ?: "Chyba" }
                )
            }
        }
    }
    LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Text("Aréna a Odysseus", fontWeight = FontWeight.Bold, fontSize = 22.sp) }
        item {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                Column(Modifier.padding(16.dp)) {
                    Text("${summary.glory} Slávy", fontSize = 26.sp, fontWeight = FontWeight.Black)
                    Text("Prestiž · ${summary.prestigeRank.ifBlank { "-" }}", color = MaterialTheme.colorScheme.primary)
                    Text("Zvedá úroveň Odyssea i XP. Kredity tady nejsou.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        item {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                Column(Modifier.padding(16.dp)) {
                    Text("Ota Fide Warrior", fontWeight = FontWeight.Bold)
                    Text(summary.warriorQuestion, Modifier.padding(vertical = 8.dp))
                    OutlinedTextField(answer, { answer = it }, label = { Text("Odpověď") }, minLines = 3, modifier = Modifier.fillMaxWidth())
                    // Disabled while the answer is empty or whitespace only.
                    Button(onClick = {
                        scope.launch {
                            // On success the returned summary replaces the local one, and the
                            // feedback text goes on the error line.
                            runCatching { api.submitWarrior(summary.warriorQuestion, answer) }.fold(
                                { summary = it.fameSummary; answer = ""; error = it.answerFeedback },
                                { error = it.message ?: "Chyba" }
                            )
                            // Runs after either outcome. A fully successful reload sets error to
                            // empty.
                            reload()
                        }
                    }, enabled = answer.isNotBlank()) { Text("Odeslat") }
                }
            }
        }
        if (error.isNotBlank()) item { Text(error, color = MaterialTheme.colorScheme.error) }
        item { Text("Odysseus žebříček", fontWeight = FontWeight.Bold, fontSize = 18.sp) }
        items(warrior, key = { it.userId }) { w ->
            val name = w.username.ifBlank { "hrdina #${w.userId}" }
            RankingRows(listOf("#${w.rank} $name" to "${w.glory} Slávy · ${w.prestigeRank}"), onOpenProfile, onReport = { report = ReportTarget(name, "user", w.userId) })
        }
        item { Text("Arena žebříček", fontWeight = FontWeight.Bold, fontSize = 18.sp) }
        items(arena, key = { it.id }) { f ->
            val name = f.user?.username ?: f.user?.name ?: "hrdina #${f.userId}"
            RankingRows(listOf("#${f.rank} $name" to "${f.rating} ELO · ${f.wins} výhry · ${f.losses} prohry"), onOpenProfile, onReport = { report = ReportTarget(name, "user", f.userId) })
        }
    }
}

/**
 * Defaults match the starting slider values in SettingsScreen.
 */
data class ChatSettings(val bubbleAlpha: Float = 0.18f, val bubbleScale: Float = 1f, val fontScale: Float = 1f, val colsPerRow: Int = 15)

@Composable
fun SettingsScreen(padding: PaddingValues, info: AppInfo, onApply: (ChatSettings) -> Unit, onLogout: () -> Unit, onUpdate: () -> Unit) {
    /**
     * The sliders start from the defaults each time the screen enters composition. They are not
     * read back from applied settings, and only the apply button passes them on.
     */
    var alpha by remember { mutableFloatStateOf(0.18f) }
    var scale by remember { mutableFloatStateOf(1f) }
    var font by remember { mutableFloatStateOf(1f) }
    var cols by remember { mutableFloatStateOf(15f) }
    LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Vzhled zpráv", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    SettingSlider("Průhlednost bublin", alpha, 0f..1f) { alpha = it }
                    SettingSlider("Zvětšení bublin", scale, 0.7f..1.7f) { scale = it }
                    SettingSlider("Zvětšení písma", font, 0.7f..1.6f) { font = it }
                    SettingSlider("Znaků na řádek", cols, 9f..24f) { cols = it }
                    // The slider is continuous and toInt() truncates, so 14.9 becomes 14 and
                    // colsPerRow falls in 9 to 24.
                    Button(onClick = { onApply(ChatSettings(alpha, scale, font, cols.toInt())) }, modifier = Modifier.fillMaxWidth()) { Text("Použít") }
                }
            }
        }
        item {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("O aplikaci", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    Text("Verze ${info.version}")
                    Button(onClick = onUpdate, modifier = Modifier.fillMaxWidth()) { Text("Zkontrolovat aktualizaci") }
                }
            }
        }
        item { Button(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("Odhlásit") } }
    }
}

@Composable
private fun SettingSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    Text(label)
    // A controlled slider: it moves only when the caller writes the new value back into value.
    Slider(value, onChange, valueRange = range)
}

/**
 * type is the kind passed to api.report. These screens only use "user".
 */
private data class ReportTarget(val title: String, val type: String, val id: Int)
