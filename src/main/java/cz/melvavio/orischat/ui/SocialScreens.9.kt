package cz.melvavio.orischat.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cz.melvavio.orischat.data.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ProfileAvatar(photoPath: String, username: String, api: ApiClient, modifier: Modifier, rounded: Boolean = false) {
    // Relative photo paths are resolved under "uploads/"; absolute URLs are kept as they are.
    val url = remember(photoPath) {
        val p = photoPath.trim()
        // "me.png" becomes "uploads/me.png"; a path already under "uploads/" isn't prefixed again.
        api.mediaUrl(if (p.isBlank()) "" else if (p.startsWith("http://") || p.startsWith("https://") || p.startsWith("uploads/")) p else "uploads/$p")
    }
    // Keyed on url, so a new photo starts empty instead of showing the previous bitmap.
    var bmp by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    // Restarts when url changes, cancelling the older load; a blank url clears the image.
    LaunchedEffect(url) { bmp = if (!url.isNullOrBlank()) withContext(Dispatchers.IO) { loadBitmap(url) } else null }
    val shape = if (rounded) RoundedCornerShape(16.dp) else CircleShape
    Box(modifier.clip(shape).background(MaterialTheme.colorScheme.primaryContainer), contentAlignment = Alignment.Center) {
        // Copied to a local so it can be smart cast to non-null; a delegated property can't be.
        val current = bmp
        // Without a bitmap, shows the username's first letter uppercased, or "?" if blank.
        if (current != null) Image(current, username, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Text(username.take(1).uppercase().ifBlank { "?" }, fontWeight = FontWeight.Bold)
    }
}

@Composable private fun rememberApi() = ApiClient(androidx.compose.ui.platform.LocalContext.current)
