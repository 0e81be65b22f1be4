package cz.melvavio.orischat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.DuelProfile
import cz.melvavio.orischat.data.WallPost

@Composable
private fun DuelCard(profile: DuelProfile, api: ApiClient, modifier: Modifier, onOpenProfile: (Int) -> Unit, onReport: () -> Unit, onVote: () -> Unit) {
    Card(modifier = modifier) {
        Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            ProfileAvatar(profile.profilePhoto, profile.username, api,
                Modifier.fillMaxWidth().height(150.dp).clickable { onOpenProfile(profile.id) }, true)
            Text(profile.username, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Button(onVote, modifier = Modifier.fillMaxWidth()) { Text("Better orientation") }
            TextButton(onReport) { Text("Report") }
        }
    }
}

@Composable
fun WallPostCard(post: WallPost, api: ApiClient, onOpenProfile: (Int) -> Unit, onReact: (String) -> Unit, onReport: () -> Unit, showReport: Boolean) {
    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The whole author row, avatar and name, opens the profile for authorId.
        Row(Modifier.clickable { onOpenProfile(post.authorId) }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ProfileAvatar(post.authorAvatar, post.author, api, Modifier.size(44.dp), true)
            // A null userRole is shown as the "member" role label.
            Column { Text(post.author, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis); Text((post.userRole ?: "member").roleLabel(), style = MaterialTheme.typography.labelSmall, overflow = TextOverflow.Ellipsis) }
        }
        // Long posts are cut to five lines with an ellipsis.
        Text(post.content, maxLines = 5, overflow = TextOverflow.Ellipsis)
        // Images are capped at 260dp tall and scaled with Fit, so a tall image shrinks to show in
        // full rather than being cropped; posts with no imagePath get no image slot.
        post.imagePath?.let { AsyncImage(api.url(it), "post", Modifier.fillMaxWidth().heightIn(max = 260.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Fit) }
        // The card keeps no state: tapping only sends "like" or "dislike" upward, and the shown
        // counts change only when the caller passes a post with new likeCount and dislikeCount.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            IconButton({ onReact("like") }) { Icon(Icons.Default.ThumbUp, "Like") }
            Text("${post.likeCount}"); IconButton({ onReact("dislike") }) { Icon(Icons.Default.ThumbDown, "Dislike") }
            // The weighted spacer pushes the report flag to the row's right end; with showReport
            // false it just fills the gap.
            Text("${post.dislikeCount}"); Spacer(Modifier.weight(1f)); if (showReport) IconButton(onReport) { Icon(Icons.Default.Flag, "Report") }
        }
    } }
}
