package cz.melvavio.orischat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.WallPost

// Content of a wall post card: the author row with avatar and optional report button,
// the post text, and the up/down reaction buttons.
@Composable
internal fun ColumnScope.WallPostCardContent(post: WallPost, api: ApiClient, onOpenProfile: (String) -> Unit, showReport: Boolean, onReport: () -> Unit, onReact: (String) -> Unit) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the avatar opens the profile, keyed by username; the name text does not.
            ProfileAvatar(post.profilePhoto, post.username, api, Modifier.size(42.dp).clickable { onOpenProfile(post.username) })
            Spacer(Modifier.width(8.dp))
            // The weight takes all width left over after the avatar, so the report flag, when
            // shown, sits at the row's right end.
            Column(Modifier.weight(1f)) {
                Text(post.username, fontWeight = FontWeight.Bold)
                // createdAt is shown exactly as stored.
                Text(post.createdAt, style = MaterialTheme.typography.labelSmall)
            }
            if (showReport) IconButton(onClick = onReport) { Icon(Icons.Default.Flag, contentDescription = null) }
        }
        Text(post.content)
        Row {
            // Reactions go out as the strings "up" and "down". The counts come only from post, so
            // they change only when the caller passes an updated post.
            OutlinedButton(onClick = { onReact("up") }) { Icon(Icons.Default.ThumbUp, null); Text(" ${post.upCount}") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { onReact("down") }) { Icon(Icons.Default.ThumbDown, null); Text(" ${post.downCount}") }
        }
    }
}
