package cz.melvavio.orischat.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.ChatRoom
import kotlinx.coroutines.CoroutineScope

// Item content of the rooms list: one clickable card per room.
@Composable
fun LazyItemScope.ExtendedRoomItem(
    index: Int,
    items: List<ChatRoom>,
    onOpenRoom: (ChatRoom) -> Unit,
    scope: CoroutineScope,
    api: ApiClient,
    query: MutableState<String>,
    selectedCategory: MutableIntState,
    favoritesOnly: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    categories: MutableState<List<String>>,
    rooms: MutableState<List<ChatRoom>>
) {
    // index must be within 0 until items.size; a stale index after the list shrinks throws
    // IndexOutOfBoundsException. The room is read once here so the click lambda captures this
    // room.
    val room = items[index]
    Card(
        modifier = Modifier.fillMaxWidth(),
        onClick = { onOpenRoom(room) },
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        // Shared list and filter state is passed down unchanged, so anything the card content
        // writes to rooms, loading or error shows up in every card.
        RoomCardContent(
            scope = scope,
            api = api,
            room = room,
            query = query,
            selectedCategory = selectedCategory,
            favoritesOnly = favoritesOnly,
            loading = loading,
            error = error,
            categories = categories,
            rooms = rooms
        )
    }
}
