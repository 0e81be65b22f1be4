/*
 * Compose screens for the arena and warrior leaderboards, a single wall post card, and another
 * user's profile with its wall. Each screen keeps its data in remembered state and fills it from
 * ApiClient inside coroutines, first from a LaunchedEffect and again after a write, then redraws
 * when that state changes. Failures and status notes go into one error string, which is shown in
 * the error colour. Report buttons only store a target, and a dialog drawn while a target is set
 * collects the reason and sends it; dismissing the dialog clears the target again.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.DuelPair
import cz.melvavio.orischat.data.DuelProfile
import cz.melvavio.orischat.data.DuelRankingItem
import cz.melvavio.orischat.data.FriendItem
import cz.melvavio.orischat.data.UserProfile
import cz.melvavio.orischat.data.WallPost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Loads the fame summary and both leaderboards on entry, lets the user send an answer to the
 * current warrior question, and opens a report dialog for any ranked user. onOpenProfile is handed
 * on to each ranking row.
 */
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
    // Reloads all three data sets. The calls run one after another inside one runCatching, so a
    // failure part way leaves the values already assigned in place and only sets the message. The
    // error line is cleared only when all three calls succeed.
    fun reload() {
        scope.launch {
            runCatching {
                summary = api.fameSummary()
                arena = api.gladiatorLeaderboard()
                warrior = api.leaderboard()
                error = ""
            }.onFailure { error = it.message ?: "Chyba" }
        }
    }
    // The Unit key runs the first load once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }
    // The dialog is shown while report holds a target, and dismissing sets it to null. A
    // successful report also closes it and reuses the error line for the confirmation text, while
    // a failure keeps the dialog open and shows the message.
    report?.let { target ->
        ReportContentDialog(targetTitle = target.title, onDismiss = { report = null }) { reason, details ->
            scope.launch {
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
                    // A blank prestige rank shows as a dash.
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
                    // Enabled only for a non-blank answer. On success the returned summary
                    // replaces the local one, the field is emptied and the server's feedback text
                    // goes into the error line; on failure only the message is set. Either way
                    // reload runs next, and a successful reload sets that line back to empty.
                    Button(onClick = {
                        scope.launch {
                            runCatching { api.submitWarrior(summary.warriorQuestion, answer) }.fold(
                                { summary = it.fameSummary; answer = ""; error = it.answerFeedback },
                                { error = it.message ?: "Chyba" }
                            )
                            reload()
                        }
                    }, enabled = answer.isNotBlank()) { Text("Odeslat") }
                }
            }
        }
        if (error.isNotBlank()) item { Text(error, color = MaterialTheme.colorScheme.error) }
        item { Text("Odysseus žebříček", fontWeight = FontWeight.Bold, fontSize = 18.sp) }
        // Rows are keyed by userId, and Compose requires every key in a LazyColumn to be unique,
        // across this list and the arena list below. A blank name falls back to a numbered label:
        // rank 3 with userId 7 and no name shows "#3 hrdina #7".
        items(warrior, key = { it.userId }) { w ->
            val name = w.username.ifBlank { "hrdina #${w.userId}" }
            RankingRows(listOf("#${w.rank} $name" to "${w.glory} Slávy · ${w.prestigeRank}"), onOpenProfile, onReport = { report = ReportTarget(name, "user", w.userId) })
        }
        item { Text("Arena žebříček", fontWeight = FontWeight.Bold, fontSize = 18.sp) }
        // The name falls back from the linked user's username to its name, then to the numbered
        // label when user is null or both are null. Rows are keyed by the fight's id.
        items(arena, key = { it.id }) { f ->
            val name = f.user?.username ?: f.user?.name ?: "hrdina #${f.userId}"
            RankingRows(listOf("#${f.rank} $name" to "${f.rating} ELO · ${f.wins} výhry · ${f.losses} prohry"), onOpenProfile, onReport = { report = ReportTarget(name, "user", f.userId) })
        }
    }
}

/**
 * Draws one wall post without fetching anything itself. Reactions go back to the caller through
 * onReact with "like" or "dislike", and reports through onReport. The counts shown are the post's
 * own, so they change only when the caller passes an updated post.
 */
@Composable
fun WallPostCard(post: WallPost, api: ApiClient, onOpenProfile: (Int) -> Unit, onReact: (String) -> Unit, onReport: () -> Unit, showReport: Boolean) {
    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The whole author row, avatar and name together, opens the author's profile.
        Row(Modifier.clickable { onOpenProfile(post.authorId) }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ProfileAvatar(post.authorAvatar, post.author, api, Modifier.size(44.dp), true)
            // A null role is labelled as "member".
            Column { Text(post.author, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis); Text((post.userRole ?: "member").roleLabel(), style = MaterialTheme.typography.labelSmall, overflow = TextOverflow.Ellipsis) }
        }
        // Long posts are cut to five lines.
        Text(post.content, maxLines = 5, overflow = TextOverflow.Ellipsis)
        // The image appears only when the post has an image path. Its height is capped at 260dp,
        // and Fit keeps the whole picture visible at its own aspect ratio.
        post.imagePath?.let { AsyncImage(api.url(it), "post", Modifier.fillMaxWidth().heightIn(max = 260.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Fit) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            IconButton({ onReact("like") }) { Icon(Icons.Default.ThumbUp, "Like") }
            Text("${post.likeCount}"); IconButton({ onReact("dislike") }) { Icon(Icons.Default.ThumbDown, "Dislike") }
            // The spacer takes the free width and pushes the report flag to the row's end; the
            // flag is drawn only when showReport is set.
            Text("${post.dislikeCount}"); Spacer(Modifier.weight(1f)); if (showReport) IconButton(onReport) { Icon(Icons.Default.Flag, "Report") }
        }
    } }
}

/**
 * Shows one user's profile and wall. Its state lives in MutableState holders that are passed by
 * reference to helper functions, so those helpers and this screen read and write the same values.
 * ownerId is compared with userId and with each post's userId to hide the report and message
 * actions for the viewer's own content.
 */
@Composable
@OptIn(ExperimentalLayoutApi::class)
fun UserProfileScreen(
    api: ApiClient,
    userId: Int,
    onBack: () -> Unit,
    onOpenGallery: (Int, String) -> Unit,
    onOpenChat: (FriendItem) -> Unit,
    ownerId: Int,
) {
    val scope = rememberCoroutineScope()
    val profileState = remember { mutableStateOf<UserProfile?>(null) }
    val postsState = remember { mutableStateOf<List<WallPost>>(emptyList()) }
    val inputState = remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf("") }
    val reportState = remember { mutableStateOf<ReportTarget?>(null) }
    // Runs on first composition and again whenever userId changes. The loading work is launched in
    // the effect's scope, so a change of userId cancels the previous user's load.
    LaunchedEffect(userId) { reload(this, api, userId, profileState, postsState, errorState) }
    // Null until the first load has filled it; a spinner takes its place in the meantime.
    val profile = readProfile(profileState)
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null, tint = TextPrimary) }
            Text(profile?.username ?: "Profil", color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 20.sp, modifier = Modifier.weight(1f))
            // Reporting is offered only for someone else's profile. The label is empty while the
            // profile hasn't loaded.
            if (userId != ownerId) IconButton(onClick = { writeReport(reportState, ReportTarget(type = "user", id = userId, userId = userId, label = profile?.username ?: "")) }) {
                Icon(Icons.Filled.Flag, contentDescription = "Nahlásit", tint = Orange)
            }
        }
        if (profile == null) {
            CircularProgressIndicator(modifier = Modifier.size(26.dp))
        } else {
            PhotoBox(photo = profile.profilePhoto, modifier = Modifier.fillMaxWidth().height(320.dp))
            Text(profile.username, color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 24.sp)
            if (!profile.about.isNullOrBlank()) Text(profile.about, color = TextSecondary)
            // A missing lastActive shows a fixed text instead.
            Text(profile.lastActive ?: "programátor se hlásí", color = Pink, fontWeight = FontWeight.SemiBold)
            if (!profile.captionTitle.isNullOrBlank()) Text(profile.captionTitle, color = TextSecondary)
            FlowRow(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                StatPill("${profile.friendsCount} přátel")
                StatPill("${profile.postsCount} příspěvků")
            }
            // On the viewer's own profile a note replaces the gallery and chat buttons. Those
            // buttons sit in the non-null branch, so they act only on a loaded profile.
            if (userId == ownerId) {
                Text("Tohle je tvůj profil.", color = Pink, fontWeight = FontWeight.Bold)
            } else {
                Button(onClick = { openGallery(onOpenGallery, profile) }) { Text("Galerie") }
                Button(onClick = { openChat(onOpenChat, profile) }) { Text("Napsat zprávu") }
            }
        }
        HorizontalDivider(color = TextPrimary.copy(alpha = 0.14f))
        Text("Příspěvky", color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        // Posts render as soon as their state is filled, even while the profile is still loading.
        // Posts written by the viewer get no report flag.
        postsState.value.forEach { post ->
            Column(modifier = Modifier.fillMaxWidth().glassCard(alpha = 0.70f).padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(post.username, color = TextPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    if (post.userId != ownerId) IconButton(onClick = { writeReport(reportState, ReportTarget(type = "wall_post", id = post.id, userId = post.userId, label = post.username)) }, modifier = Modifier.size(24.dp)) {
                        Icon(Icons.Filled.Flag, contentDescription = "Nahlásit", tint = Orange, modifier = Modifier.size(14.dp))
                    }
                }
                Text(processMessage(post.message), color = TextSecondary)
            }
        }
        // The composer needs a loaded profile and a non-zero ownerId. sendPost receives every
        // state holder of the screen along with the text.
        if (profile != null && ownerId != 0) {
            HorizontalDivider(color = TextPrimary.copy(alpha = 0.14f))
            TextField(value = readInput(inputState), onValueChange = { writeInput(inputState, it) }, label = { Text("Napsat na zeď...") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
            Button(onClick = { sendPost(scope, inputState, api, profile, userId, profileState, postsState, errorState) }) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null); Text(" Odeslat") }
        }
        if (readError(errorState).isNotBlank()) ErrorText(readError(errorState))
    }
    // The report dialog is shown whenever reportState holds a target, and dismissing writes null
    // back.
    readReport(reportState)?.let { target ->
        ReportDialog(target = target, onDismiss = { writeReport(reportState, null) }, onSubmit = { reason, details -> submitReport(scope, api, target, reportState, reason, details) })
    }
}
