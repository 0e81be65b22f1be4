/*
 * Groups the lists from one overview request: friends, plus incoming and outgoing requests.
 */
package cz.melvavio.orischat.data

data class FriendshipOverview(
    val friends: List<FriendItem>,
    val incoming: List<FriendRequestItem>,
    val outgoing: List<FriendRequestItem>
)
