/*
 * Checks that switching off message notifications in Settings both saves the choice in
 * AppPreferences and stops MessagePollingService. Robolectric's application shadow records stopped
 * services, so the stop is read back from the shadow and not from a running service.
 */
package cz.melvavio.orischat

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cz.melvavio.orischat.data.AppPreferences
import cz.melvavio.orischat.notifications.MessagePollingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val stub = StubServer(loginAs = "anna")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun turningMessageNotificationsOffStoresItAndStopsTheService() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Nastavení").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Nastavení").performClick()
        // The first toggleable node on the Settings screen is taken as the message notifications
        // switch; reordering the switches would change what is clicked.
        val messageNotifications = compose.onAllNodes(isToggleable())[0]
        messageNotifications.performClick()

        assertFalse(AppPreferences(compose.activity).notificationsEnabled)
        val stopped = shadowOf(compose.activity.application).nextStoppedService
        // nextStoppedService is null if nothing was stopped, and the ?. calls turn that case into
        // a failed comparison rather than an exception.
        assertEquals(MessagePollingService::class.java.name, stopped?.component?.className)
    }
}
