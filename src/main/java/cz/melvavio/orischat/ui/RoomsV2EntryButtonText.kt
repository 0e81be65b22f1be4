/*
 * Renders the entry-request button label for one room.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cz.melvavio.orischat.data.SecureChatRoom

internal class RoomsV2EntryButtonText(private val room: SecureChatRoom) {
    @Composable
    fun invoke(rowScope: RowScope) {
        // The label switches on an exact match of accessStatus with "pending"; any other status,
        // null included, gets the second text.
        Text(text = if (room.accessStatus == "pending") "Požádat znovu" else "Požádat o vstup")
    }
}
