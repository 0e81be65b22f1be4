/*
 * Shows one chat room as a full-width white Card whose whole surface forwards taps to onOpenRoom.
 * Inside, a row puts the room icon beside a column of text. The LazyItemScope receiver only limits
 * where this can be called, since no member of that scope is used.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cz.melvavio.orischat.data.ChatRoom

// Item content of the rooms list: one clickable card per room.
@Composable
fun LazyItemScope.ExtendedRoomItem(
    room: ChatRoom,
    onOpenRoom: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        onClick = onOpenRoom,
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(room.icon, style = MaterialTheme.typography.headlineSmall)
            // weight(1f) is a Row-scope modifier that gives this column all the width left after
            // the icon and the 12dp gap.
            Column(Modifier.weight(1f)) {
                Text(room.name, fontWeight = FontWeight.Bold)
                // A blank or whitespace-only description is left out, so the card shows only the
                // name and the category instead of an empty line.
                if (room.description.isNotBlank()) Text(room.description)
                Text(room.categoryName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
