/*
 * Renders one friend row of a lazy list. invoke takes the row index, looks up the matching
 * FriendItem and shows it in a full-width Card. The Card's content comes from FriendCardContent,
 * built from that item and the three stored callbacks.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cz.melvavio.orischat.data.FriendItem

internal class FriendsListItemContent(
    private val items: List<FriendItem>,
    private val onOpenFriend: (FriendItem) -> Unit,
    private val onOpenProfile: (Int) -> Unit,
    private val onRemove: (FriendItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie inside items, or this throws IndexOutOfBoundsException, so the list's
        // item count has to equal items.size.
        val item = items[index]
        Card(modifier = Modifier.fillMaxWidth(), content = FriendCardContent(item, onOpenFriend, onOpenProfile, onRemove))
    }
}
