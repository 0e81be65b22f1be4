/*
 * Draws one chat room as a card row: a rounded icon tile, a text column with name, optional
 * description and category, and a trailing action button. The class keeps the room together with
 * state holders for the screen (query, selected category, favorites flag, loading, error,
 * categories and room list). It passes all of them to RoomClickAction, and the result becomes the
 * button's click handler. RoomActionIcon picks the button's icon for this room. Content is
 * declared on ColumnScope, so it can only be called where a ColumnScope receiver is available,
 * such as inside a Column.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.ChatRoom
import cz.melvavio.orischat.data.RoomCategory
import kotlinx.coroutines.CoroutineScope

/**
 * The class holds no state of its own: every MutableState here is created and owned by the caller,
 * so a write through one of these references reaches whatever UI of the caller reads it.
 */
class ExtendedRoomCardContent(
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val room: ChatRoom,
    private val query: MutableState<String>,
    private val selectedCategory: MutableIntState,
    private val favoritesOnly: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val categories: MutableState<List<RoomCategory>>,
    private val rooms: MutableState<List<ChatRoom>>
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(58.dp)
                    .background(
                        MaterialTheme.colorScheme.primaryContainer,
                        RoundedCornerShape(16.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    room.icon,
                    style = MaterialTheme.typography.headlineMedium
                )
            }

            Spacer(Modifier.width(14.dp))

            // weight(1f) gives the text column all the width left after the 58dp tile, the 14dp
            // spacer and the button, which keeps the button pinned to the row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    room.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )

                // Empty and whitespace-only descriptions are skipped, so the card draws no blank
                // line between name and category.
                if (room.description.isNotBlank()) {
                    Text(
                        room.description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                Text(
                    room.categoryName,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium
                )
            }

            // remember keeps the handler built by RoomClickAction and rebuilds it only when one of
            // the six listed keys changes; loading, error, categories and rooms are not keys, so
            // passing new holders for just those keeps the earlier handler.
            IconButton(
                onClick = remember(
                    scope,
                    api,
                    room,
                    query,
                    selectedCategory,
                    favoritesOnly
                ) {
                    RoomClickAction(
                        scope = scope,
                        api = api,
                        room = room,
                        loading = loading,
                        error = error,
                        categories = categories,
                        query = query,
                        selectedCategory = selectedCategory,
                        favoritesOnly = favoritesOnly,
                        rooms = rooms
                    )
                }
            ) {
                RoomActionIcon(room)
            }
        }
    }
}
