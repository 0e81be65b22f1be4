/*
 * A suspend action that cancels a friend request by its id through FriendshipClient and returns
 * the message from the result.
 */
package cz.melvavio.orischat.ui

import cz.melvavio.orischat.data.FriendRequestItem
import cz.melvavio.orischat.data.FriendshipClient

internal class CancelFriendRequestAction(
    private val api: FriendshipClient,
    private val request: FriendRequestItem,
) : suspend () -> String {
    override suspend operator fun invoke(): String = api.cancel(request.id).message
}
