/*
 * Runs the signed-in part of the app as one composable that swaps whole screens through a single
 * destination value. On Home it shows a scaffold whose bottom bar picks one of six tabs. Tab
 * callbacks set destination to a room chat, private chat, profile, gallery or forum view, and each
 * of those is wrapped in ExtendedScaffold, whose back arrow and system back set destination again.
 * On entry it starts MessagePollingService when notifications are enabled in AppPreferences, first
 * asking for POST_NOTIFICATIONS on Android 13 and later. The rooms tab loads categories and rooms
 * through ApiClient, waits for filter edits to settle and cancels an older load before it starts a
 * new one.
 */
package cz.melvavio.orischat.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.AppPreferences
import cz.melvavio.orischat.data.ChatRoom
import cz.melvavio.orischat.data.ForumBoard
import cz.melvavio.orischat.data.ForumTopic
import cz.melvavio.orischat.data.FriendItem
import cz.melvavio.orischat.data.RoomCategory
import cz.melvavio.orischat.data.SessionUser
import cz.melvavio.orischat.notifications.MessagePollingService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Held in rememberSaveable in ExtendedMainApp, so the selected tab outlives configuration changes;
 * enum constants are Serializable and can be stored in the saved state Bundle.
 */
enum class ExtendedTab { ROOMS, WALL, PEOPLE, DUELS, FORUM, SETTINGS }

/**
 * Every subclass but Home replaces the whole home scaffold, bottom bar included, and its fields
 * supply both the screen's arguments and the top bar title. Only one level is kept: back from any
 * detail returns to Home, except ForumTopicView, which carries its board so that back leads to
 * ForumBoardView.
 */
sealed class ExtendedDestination {
    data object Home : ExtendedDestination()
    data class RoomChat(val room: ChatRoom) : ExtendedDestination()
    data class PrivateChat(val friend: FriendItem) : ExtendedDestination()
    /**
     * Callers that pass only an id, as WALL, PEOPLE, DUELS and the forum topic do, get the default
     * name as the top bar title.
     */
    data class UserProfile(val userId: Int, val username: String = "Profil") : ExtendedDestination()
    data class Gallery(val userId: Int, val username: String = "Fotogalerie") : ExtendedDestination()
    data class ForumBoardView(val board: ForumBoard) : ExtendedDestination()
    data class ForumTopicView(val board: ForumBoard, val topic: ForumTopic) : ExtendedDestination()
}

/**
 * deepLinkFriend opens a private chat once, and onDeepLinkConsumed is called right after the
 * switch so the caller can clear it. onLogout is wired straight to the top bar button with no
 * other cleanup here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExtendedMainApp(
    user: SessionUser,
    deepLinkFriend: FriendItem?,
    onDeepLinkConsumed: () -> Unit,
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    // destination uses plain remember, unlike tab, so after recreation the app comes back on Home
    // with the saved tab rather than on the detail screen that was open.
    var tab by rememberSaveable { mutableStateOf(ExtendedTab.ROOMS) }
    var destination by remember { mutableStateOf<ExtendedDestination>(ExtendedDestination.Home) }

    // The callback rereads the notification preference when the result arrives and starts polling
    // only on a grant. On a denial nothing starts, and this file makes no second request.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && AppPreferences(context).notificationsEnabled) MessagePollingService.start(context)
    }

    // Keyed on user.id, so it runs on first composition and again only when a different user is
    // passed in. With notifications disabled in AppPreferences it does nothing.
    LaunchedEffect(user.id) {
        val prefs = AppPreferences(context)
        if (prefs.notificationsEnabled) {
            // Below Android 13 (TIRAMISU) notifications need no runtime permission, so the service
            // starts at once. On 13 and later it starts at once only if the permission is already
            // granted; otherwise the launcher callback starts it after the dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                MessagePollingService.start(context)
            }
        }
    }

    // Keyed on the friend id rather than the object, so recomposing with the same deep link does
    // not reopen the chat. A null value, as after the caller clears it, leaves destination
    // unchanged.
    LaunchedEffect(deepLinkFriend?.id) {
        if (deepLinkFriend != null) {
            destination = ExtendedDestination.PrivateChat(deepLinkFriend)
            onDeepLinkConsumed()
        }
    }

    // Binding destination to dest gives a stable value to smart cast, because a delegated var
    // cannot be smart cast; every branch reads its fields from dest.
    when (val dest = destination) {
        ExtendedDestination.Home -> Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("ORIS Chat v2") },
                    actions = {
                        IconButton(onClick = { destination = ExtendedDestination.Gallery(user.id, user.username) }) {
                            Icon(Icons.Default.PhotoLibrary, contentDescription = "Galerie")
                        }
                        IconButton(onClick = onLogout) { Icon(Icons.Default.Logout, contentDescription = "Odhlásit") }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = OrisNavy,
                        actionIconContentColor = Color.White,
                        titleContentColor = Color.White
                    )
                )
            },
            bottomBar = {
                NavigationBar {
                    // An item is selected when tab equals its constant. Tapping changes only tab,
                    // so the content below switches while destination stays Home.
                    ExtendedNavItem(tab == ExtendedTab.ROOMS, { tab = ExtendedTab.ROOMS }, Icons.Default.Groups, "Místnosti")
                    ExtendedNavItem(tab == ExtendedTab.WALL, { tab = ExtendedTab.WALL }, Icons.Default.Home, "Zeď")
                    ExtendedNavItem(tab == ExtendedTab.PEOPLE, { tab = ExtendedTab.PEOPLE }, Icons.Default.People, "Lidé")
                    ExtendedNavItem(tab == ExtendedTab.DUELS, { tab = ExtendedTab.DUELS }, Icons.Default.EmojiEvents, "Duely")
                    ExtendedNavItem(tab == ExtendedTab.FORUM, { tab = ExtendedTab.FORUM }, Icons.Default.Forum, "Fórum")
                    ExtendedNavItem(tab == ExtendedTab.SETTINGS, { tab = ExtendedTab.SETTINGS }, Icons.Default.Settings, "Nastavení")
                }
            }
        ) { padding ->
            when (tab) {
                // Opening a room leaves the tabbed scaffold entirely; back from the chat returns
                // to Home with the same tab still selected.
                ExtendedTab.ROOMS -> ExtendedRoomsScreen(padding) { room -> destination = ExtendedDestination.RoomChat(room) }
                // The profile is opened with the default username, so its top bar title reads
                // "Profil". Gallery passes its username through.
                ExtendedTab.WALL -> WallScreen(padding, user) { id -> destination = ExtendedDestination.UserProfile(id) }
                // The first callback opens a profile by id and the trailing one opens a private
                // chat with the chosen friend.
                ExtendedTab.PEOPLE -> PeopleScreen(padding, user, { id -> destination = ExtendedDestination.UserProfile(id) }) { friend -> destination = ExtendedDestination.PrivateChat(friend) }
                ExtendedTab.DUELS -> DuelsScreen(padding) { id -> destination = ExtendedDestination.UserProfile(id) }
                ExtendedTab.FORUM -> ForumHomeScreen(padding) { board -> destination = ExtendedDestination.ForumBoardView(board) }
                // SETTINGS gets no navigation callback, so nothing on that tab can change
                // destination.
                ExtendedTab.SETTINGS -> SettingsScreen(padding, user)
            }
        }
        is ExtendedDestination.RoomChat -> ExtendedScaffold(title = dest.room.name, onBack = { destination = ExtendedDestination.Home }) { padding ->
            RoomChatScreen(padding, user, dest.room)
        }
        is ExtendedDestination.PrivateChat -> ExtendedScaffold(title = dest.friend.username, onBack = { destination = ExtendedDestination.Home }) { padding ->
            PrivateChatScreen(padding, user, dest.friend, false)
        }
        is ExtendedDestination.UserProfile -> ExtendedScaffold(title = dest.username, onBack = { destination = ExtendedDestination.Home }) { padding ->
            UserProfileScreen(
                padding = padding,
                currentUser = user,
                userId = dest.userId,
                onOpenChat = { friend -> destination = ExtendedDestination.PrivateChat(friend) },
                onOpenGallery = { id, name -> destination = ExtendedDestination.Gallery(id, name) }
            )
        }
        is ExtendedDestination.Gallery -> ExtendedScaffold(title = dest.username, onBack = { destination = ExtendedDestination.Home }) { padding ->
            GalleryScreen(padding, dest.userId, user.id) { userId -> destination = ExtendedDestination.UserProfile(userId, dest.username) }
        }
        is ExtendedDestination.ForumBoardView -> ExtendedScaffold(title = dest.board.name, onBack = { destination = ExtendedDestination.Home }) { padding ->
            ForumBoardScreen(padding, dest.board) { topic -> destination = ExtendedDestination.ForumTopicView(dest.board, topic) }
        }
        is ExtendedDestination.ForumTopicView -> ExtendedScaffold(title = dest.topic.title, onBack = { destination = ExtendedDestination.ForumBoardView(dest.board) }) { padding ->
            ForumTopicScreen(padding, user, dest.topic) { userId -> destination = ExtendedDestination.UserProfile(userId) }
        }
    }
}

/**
 * Gives the six tab entries one shared style: labels are held to one line, and the icon has no
 * content description, leaving the label as the item's text.
 */
@Composable
private fun RowScope.ExtendedNavItem(selected: Boolean, onClick: () -> Unit, icon: ImageVector, label: String) {
    NavigationBarItem(selected = selected, onClick = onClick, icon = { Icon(icon, contentDescription = null) }, label = { Text(label, maxLines = 1) })
}

/**
 * Shared frame for every detail destination, routing both the toolbar arrow and the system back
 * gesture to the same onBack, so both lead to the same place.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExtendedScaffold(title: String, onBack: () -> Unit, content: @Composable (PaddingValues) -> Unit) {
    // Installed only while a detail screen is composed. On Home this file registers no handler, so
    // system back there reaches the activity's default handling.
    BackHandler { onBack() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Zpět") } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = OrisNavy,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White
                )
            )
        },
        content = content
    )
}

/**
 * Filter values are kept in rememberSaveable and outlive recreation, while the fetched lists,
 * loading flag and error use remember and start empty each time the screen enters the composition.
 */
@Composable
private fun ExtendedRoomsScreen(padding: PaddingValues, onOpenRoom: (ChatRoom) -> Unit) {
    val context = LocalContext.current
    // remember keeps one ApiClient across recompositions, so typing in the search field does not
    // build a new client on every keystroke.
    val api = remember { ApiClient(context) }
    // Every reload is launched in this scope. It is cancelled when the screen leaves the
    // composition, for example on switching tab or opening a room, so pending requests stop with
    // it.
    val scope = rememberCoroutineScope()
    var rooms by remember { mutableStateOf<List<ChatRoom>>(emptyList()) }
    var categories by remember { mutableStateOf<List<RoomCategory>>(emptyList()) }
    var query by rememberSaveable { mutableStateOf("") }
    // 0 is the value the Vše chip sets, and Vše shows as selected only while category is 0 and
    // favourites is off.
    var category by rememberSaveable { mutableIntStateOf(0) }
    var onlyFavorites by rememberSaveable { mutableStateOf(false) }
    // Starts true, so the first frame shows the spinner rather than the no-match message before
    // the first load has run.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }

    // Keyed on the filter values, so each change cancels the previous effect while it is still in
    // the delay; only the last value held for 250 ms reaches reloadRooms. The reload itself runs
    // in the composition scope, and reloadRooms cancels a request already started there.
    LaunchedEffect(query, category, onlyFavorites) {
        // Debounce filter changes before reloading.
        delay(250)
        reloadRooms(scope, api, query, category, onlyFavorites, categories = { categories = it }, rooms = { rooms = it }, loading = { loading = it }, error = { error = it })
    }

    Column(Modifier.padding(padding).fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Chatovací místnosti", Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            // A manual refresh reuses the current filters and skips the 250 ms delay.
            IconButton(onClick = { reloadRooms(scope, api, query, category, onlyFavorites, categories = { categories = it }, rooms = { rooms = it }, loading = { loading = it }, error = { error = it }) }) {
                Icon(Icons.Default.Refresh, contentDescription = "Obnovit")
            }
        }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
            label = { Text("Hledat místnosti nebo témata") },
            leadingIcon = { Icon(Icons.Default.Search, null) },
            singleLine = true
        )
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Vše clears both filters at once.
            RoomFilterButton("Vše", category == 0 && !onlyFavorites) { category = 0; onlyFavorites = false }
            // Sets only onlyFavorites and keeps category, so no category chip shows as selected
            // while it is on. Leaving favourites through Vše or a category chip turns it off
            // again.
            RoomFilterButton("★ Oblíbené", onlyFavorites) { onlyFavorites = true }
            // The chip text joins icon and name with a space; trim removes that space when the
            // icon is blank, so the chip reads just the name.
            categories.forEach { item -> RoomFilterButton("${item.icon} ${item.name}".trim(), category == item.id && !onlyFavorites) { category = item.id; onlyFavorites = false } }
        }
        when {
            // Order matters: the spinner and the error screen appear only when there is nothing to
            // show. While rooms are listed, a running or failed reload keeps the old list on
            // screen.
            loading && rooms.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            // Retry runs the same reload as the refresh button, with the current filters.
            error.isNotBlank() && rooms.isEmpty() -> ExtendedError(error) { reloadRooms(scope, api, query, category, onlyFavorites, categories = { categories = it }, rooms = { rooms = it }, loading = { loading = it }, error = { error = it }) }
            // Reached when loading is false, rooms is empty and error is blank, for example after
            // a load that returned no rooms.
            rooms.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text("Žádná místnost neodpovídá filtru.") }
            else -> LazyColumn(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying items by room id lets LazyColumn keep per-item state and scroll position
                // across list replacements. Ids must be unique, or LazyColumn throws on the
                // duplicate key.
                items(rooms, key = { it.id }) { room -> ExtendedRoomItem(room) { onOpenRoom(room) } }
            }
        }
    }
}

/**
 * Holds no state of its own and reports only through the four setters. This lets the debounced
 * effect, the refresh button and the error retry share it while each keeps the screen's state in
 * sync.
 */
private fun reloadRooms(
    scope: CoroutineScope,
    api: ApiClient,
    query: String,
    category: Int,
    onlyFavorites: Boolean,
    categories: (List<RoomCategory>) -> Unit,
    rooms: (List<ChatRoom>) -> Unit,
    loading: (Boolean) -> Unit,
    error: (String) -> Unit,
) {
    // Runs in the caller's scope rather than the LaunchedEffect's. An earlier reload still running
    // there is cancelled, so its late answer neither replaces the rooms of the current filter nor
    // clears the spinner.
    scope.coroutineContext.cancelChildren()
    scope.launch {
        // Clearing error before the request moves the screen off the error view: with rooms empty
        // and loading true, the spinner branch now wins.
        loading(true)
        error("")
        runCatching {
            // Categories are fetched and applied before rooms are requested. If that call fails,
            // rooms is never called and the previous room list stays in place.
            categories(api.categories())
            rooms(api.rooms(query = query, category = category, onlyFavorites = onlyFavorites))
        }.onFailure { if (it is CancellationException) throw it; error(it.message ?: "Místnosti se nepodařilo načíst.") }
        // Reached on success and failure alike, because runCatching swallows the exception, so the
        // spinner never stays on after an error; a cancelled reload ends above.
        loading(false)
    }
}

/**
 * The selected filter is drawn as a filled Button and the others as outlined buttons. Both kinds
 * run the same click handler.
 */
@Composable
private fun RoomFilterButton(label: String, selected: Boolean, onClick: () -> Unit) {
    if (selected) Button(onClick = onClick) { Text(label) } else OutlinedButton(onClick = onClick) { Text(label) }
}

/**
 * Fills the space left below the filters with the message and a retry button. In this file it is
 * shown only when a load failed and no rooms are listed.
 */
@Composable
private fun ExtendedError(message: String, retry: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Text(message, color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(12.dp))
        Button(onClick = retry) { Text("Zkusit znovu") }
    }
}
