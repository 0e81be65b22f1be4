/*
 * A suspend action that removes a friend by the friend's id through FriendshipClient and returns
 * the message from the result.
 */
package cz.melvavio.orischat.ui

import cz.melvavio.orischat.data.FriendItem
import cz.melvavio.orischat.data.FriendshipClient

internal class FriendRemoveAction(
    private val api: FriendshipClient,
    private val friend: FriendItem,
) : suspend () -> String {
    override suspend operator fun invoke(): String = api.remove(friend.id).message
}
