/*
 * Renders the room's requests label, with the pending count in parentheses when positive.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cz.melvavio.orischat.data.SecureChatRoom

internal class RoomsV2RequestsCountText(private val room: SecureChatRoom) {
    @Composable
    fun invoke(rowScope: RowScope) {
        // For example, pendingRequests 3 gives "Žádosti (3)", while 0 or less leaves just
        // "Žádosti".
        Text("Žádosti" + if (room.pendingRequests > 0) " (${room.pendingRequests})" else "")
    }
}
