/*
 * A click handler that passes the stored request's id to onProfile, the same as
 * RequestProfileButtonAction.
 */
package cz.melvavio.orischat.ui

import cz.melvavio.orischat.data.FriendRequestItem

internal class RequestProfileAction(
    private val onProfile: (Int) -> Unit,
    private val request: FriendRequestItem,
) : () -> Unit {
    override fun invoke() = onProfile(request.id)
}
