/*
 * Click callback that passes the captured profile's id to onProfile.
 */
package cz.melvavio.orischat.ui

import cz.melvavio.orischat.data.UserProfile

private class OpenProfileAction(private val onProfile: (Int) -> Unit, private val profile: UserProfile) : () -> Unit {
    override fun invoke() {
        onProfile(profile.id)
    }
}
