/*
 * Draws one chat room card: a header row with the room's icon, name, description, category,
 * creator line for temporary rooms and access-status text for closed rooms, then a row of action
 * buttons. The caller's MutableState holders are passed straight into the button actions. Whether
 * the main button opens the room or goes through EnterRoomAction is decided by room.canEnter. A
 * manage button is added for the room's owner or an admin user.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cz.melvavio.orischat.data.ChatRoom
import cz.melvavio.orischat.data.RoomAccessClient
import cz.melvavio.orischat.data.RoomCategory
import cz.melvavio.orischat.data.SecureChatRoom
import cz.melvavio.orischat.data.SessionUser

import kotlinx.coroutines.CoroutineScope

@Composable
private fun ColumnScope.RoomCardContent(
    room: SecureChatRoom,
    onOpenRoom: (ChatRoom) -> Unit,
    scope: CoroutineScope,
    client: RoomAccessClient,
    user: SessionUser,
    actionMessage: MutableState<String>,
    loading: MutableState<Boolean>,
    categories: MutableState<List<RoomCategory>>,
    rooms: MutableState<List<SecureChatRoom>>,
    error: MutableState<String>,
    manageRoom: MutableState<SecureChatRoom?>
) {
    // Inner padding and 8dp spacing separate the header row from the button row.
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Closed rooms show a lock instead of their own icon
            Text(
                if (room.accessMode == "closed") "🔒" else room.icon,
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column all width left after the icon and spacer, so long
            // names wrap instead of pushing the icon out.
            Column(Modifier.weight(1f)) {
                Text(room.name, fontWeight = FontWeight.Bold)
                // A blank or whitespace-only description adds no empty line to the card.
                if (room.description.isNotBlank()) Text(room.description)
                Text(room.categoryName, color = MaterialTheme.colorScheme.primary)
                // When a temporary room's creatorName is blank, a fixed placeholder is shown in
                // place of the name.
                if (room.roomType == "temporary") {
                    Text(
                        "Dočasná · založil ${room.creatorName.ifBlank { "smazaný účet" }}",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Any accessStatus outside the five listed values falls back to the generic
                // closed-room label.
                if (room.accessMode == "closed") {
                    Text(
                        when (room.accessStatus) {
                            "approved" -> "Přístup schválen"
                            "pending" -> "Žádost čeká na schválení"
                            "denied" -> "Žádost byla zamítnuta"
                            "owner" -> "Jste zakladatel"
                            "staff" -> "Přístup moderátora"
                            else -> "Uzavřená místnost"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // With canEnter, the button calls RoomEnterAction with onOpenRoom and the room;
            // otherwise it calls EnterRoomAction with the client and shared state.
            if (room.canEnter) {
                Button(onClick = remember(onOpenRoom, room) { RoomEnterAction(onOpenRoom, room) }) {
                    EnterButtonLabel()
                }
            } else {
                Button(
                    onClick = remember(scope, client, room) {
                        EnterRoomAction(scope, client, room, actionMessage, loading, categories, rooms, error)
                    }
                ) {
                    AccessRequestButtonLabel(room)
                }
            }
            // Either condition alone shows the button, e.g. an admin sees it on rooms they do not
            // own.
            if (room.isOwner() || user.role == "admin") {
                // Keyed on room alone, so each card keeps one manage action per room value.
                OutlinedButton(onClick = remember(room) { ManageRoomAction(room, manageRoom) }) {
                    ManageButtonLabel(room)
                }
            }
        }
    }
}
