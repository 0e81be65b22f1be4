/*
 * A click handler that binds one request to a shared callback and passes that request to
 * onPrimary.
 */
package cz.melvavio.orischat.ui

import cz.melvavio.orischat.data.FriendRequestItem

internal class RequestPrimaryAction(
    private val onPrimary: (FriendRequestItem) -> Unit,
    private val request: FriendRequestItem,
) : () -> Unit {
    override fun invoke() = onPrimary(request)
}
