/*
 * The four session states MainActivity switches on; Warnings and LoggedIn both carry the signed-in
 * user.
 */
package cz.melvavio.orischat

import cz.melvavio.orischat.data.SessionUser
import cz.melvavio.orischat.data.WarningItem

sealed class SessionState {
    data object Loading : SessionState()
    data object LoggedOut : SessionState()
    data class Warnings(val user: SessionUser, val warnings: List<WarningItem>) : SessionState()
    data class LoggedIn(val user: SessionUser) : SessionState()
}
