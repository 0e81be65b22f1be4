/*
 * Holds a request list with its callbacks and an incoming flag; when the lazy list calls it with
 * an index, it looks up that request and passes it, with the callbacks and flag unchanged, to
 * FriendRequestCardContent inside a full-width card.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import cz.melvavio.orischat.data.FriendRequestItem

// Lazy list item content that renders the request at the given index as a full-width card.
private class FriendRequestListItem(
  private val items: List<FriendRequestItem>,
  private val onProfile: (FriendRequestItem) -> Unit,
  private val incoming: Boolean,
  private val onPrimary: (FriendRequestItem) -> Unit,
  private val onSecondary: (FriendRequestItem) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie within items, so the list's item count has to equal items.size or this
    // lookup throws.
    val item = items[index]
    Card(Modifier.fillMaxWidth()) {
      FriendRequestCardContent(
        item = item,
        onProfile = onProfile,
        incoming = incoming,
        onPrimary = onPrimary,
        onSecondary = onSecondary
      )
    }
  }
}
