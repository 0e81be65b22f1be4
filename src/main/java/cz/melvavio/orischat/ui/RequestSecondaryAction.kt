/*
 * A click handler that binds one request to a shared callback and passes that request to
 * onSecondary.
 */
package cz.melvavio.orischat.ui

import cz.melvavio.orischat.data.FriendRequestItem

internal class RequestSecondaryAction(
    private val onSecondary: (FriendRequestItem) -> Unit,
    private val request: FriendRequestItem,
) : () -> Unit {
    override fun invoke() = onSecondary(request)
}
