/*
 * Draws the body of one topic card: a title row with optional pin and lock icons, then the author
 * with the post count, then the last-post time. The class holds only the topic. Its invoke is a
 * composable extension on ColumnScope, so callers need a column receiver, which ForumBoardScreen
 * provides with with(...) { invoke() } inside a Card.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cz.melvavio.orischat.data.ForumTopic

/** Obsah karty jednoho tématu v seznamu fóra. */
class TopicRowContent(private val topic: ForumTopic) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(14.dp)) {
            // The pin icon and its spacer are added only for pinned topics, so unpinned titles
            // start flush left.
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (topic.isPinned) {
                    Icon(Icons.Filled.PushPin, "Připnuté", Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                }
                // weight(1f) lets the title fill the space between the icons and pushes the lock
                // icon to the row's end. Long titles stop at two lines with an ellipsis.
                Text(
                    topic.title,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                if (topic.isLocked) {
                    Icon(Icons.Filled.Lock, "Uzamčené", Modifier.size(18.dp))
                }
            }
            // The count is printed as the number followed by a fixed word, for example "5",
            // whatever the number.
            Text(
                "${topic.username} · ${topic.postCount} příspěvků",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // lastPostAt is shown exactly as the string received, with no date formatting.
            Text(
                topic.lastPostAt,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
