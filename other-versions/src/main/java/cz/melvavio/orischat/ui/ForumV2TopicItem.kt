/*
 * Renders one forum topic as a row of a lazy list: it takes the topic at the given index and shows
 * it as a clickable Material ListItem. ForumTopicHeadline fills the headline slot and
 * ForumTopicSupporting fills the supporting slot. A click runs a ForumTopicClick built from the
 * topic, the scope, the api and the state holders for selection, info, loading, posts and error.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.ForumTopic
import kotlinx.coroutines.CoroutineScope

internal class ForumV2TopicItem(
    private val items: List<ForumTopic>,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val selectedTopic: MutableState<ForumTopic?>,
    private val info: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val posts: MutableState<List<cz.melvavio.orischat.data.ForumPost>>,
    private val error: MutableState<String?>
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside 0 until items.size throws.
        val topic = items[index]
        // Only topic, scope and api are keys; a changed state holder alone does not rebuild the
        // handler.
        val onClick = remember(topic, scope, api) {
            ForumTopicClick(
                topic,
                selectedTopic,
                info,
                scope,
                loading,
                api,
                posts,
                error
            )
        }
        ListItem(
            headlineContent = { ForumTopicHeadline(topic) },
            supportingContent = { ForumTopicSupporting(topic) },
            modifier = Modifier.clickable(onClick = onClick)
        )
    }
}
