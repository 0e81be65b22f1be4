package cz.melvavio.orischat.ui

import androidx.compose.runtime.MutableState
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.WallPost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors of the wall screen, its reload routine, and the report and send
// handlers that launch work in a coroutine scope.
private fun wallPosts(posts: MutableState<List<WallPost>>) = posts.value
/**
 * Readers take the state as an argument and writers are extensions on it, so each pair shares one
 * name.
 */
private fun MutableState<List<WallPost>>.wallPosts(value: List<WallPost>) { this.value = value }

private fun inputText(input: MutableState<String>) = input.value
private fun MutableState<String>.inputText(value: String) { this.value = value }

private fun errorText(error: MutableState<String>) = error.value
private fun MutableState<String>.errorText(value: String) { this.value = value }

private fun reportTarget(report: MutableState<ReportTarget?>) = report.value
private fun MutableState<ReportTarget?>.reportTarget(value: ReportTarget?) { this.value = value }

/** Refresh the feed; a failure leaves the posts and shows its message. */
private fun ReloadWall(
    scope: CoroutineScope,
    api: ApiClient,
    posts: MutableState<List<WallPost>>,
    error: MutableState<String>,
) {
    scope.launch {
        runCatching { api.wall() }
            .onSuccess {
                posts.wallPosts(it)
                // A successful reload also clears any message left by an earlier failure.
                error.errorText("")
            }
            .onFailure { failure ->
                error.errorText(failure.message.orEmpty())
            }
    }
}

private fun ConfirmReport(
    scope: CoroutineScope,
    api: ApiClient,
    target: ReportTarget,
    report: MutableState<ReportTarget?>,
    reason: String,
    details: String,
) {
    scope.launch {
        // submitReport decides when the clearReport callback runs.
        submitReport(
            api = api,
            target = target,
            reason = reason,
            details = details,
            clearReport = { report.reportTarget(null) },
        )
    }
}

/** Submits the trimmed input unless it is blank. */
private fun WallSend(
    scope: CoroutineScope,
    input: MutableState<String>,
    api: ApiClient,
    posts: MutableState<List<WallPost>>,
    error: MutableState<String>,
) {
    // Read and trim before launching, so the coroutine sends the text as it stood when send was
    // pressed.
    val text = inputText(input).trim()
    // Whitespace-only input stops here: nothing is launched and the input keeps its content.
    if (text.isBlank()) return
    scope.launch {
        submitWallPost(
            api = api,
            body = text,
            updateInput = { input.inputText(it) },
            scope = scope,
            posts = posts,
            error = error,
        )
    }
}
