/*
 * Covers login, logout, a pending warning and a refused registration, starting from the login
 * screen because the stub rule has no loginAs. Each test drives the UI by field labels. It waits
 * up to 10 s for the next screen's text, since answers come from the stub asynchronously.
 */
package cz.melvavio.orischat

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cz.melvavio.orischat.data.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val stub = StubServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for the login button before typing, since the form may not be composed yet.
     */
    private fun logIn(username: String, password: String) {
        waitForText("Přihlásit")
        compose.onNode(hasSetTextAction() and hasText("Uživatelské jméno")).performTextInput(username)
        compose.onNode(hasSetTextAction() and hasText("Heslo")).performTextInput(password)
        compose.onNodeWithText("Přihlásit").performClick()
    }

    @Test
    fun logInSeeTheTabsAndLogOut() {
        logIn("petr", "heslo123")
        // The rooms heading and the Settings tab mean the tabbed main screen is shown.
        waitForText("Chatovací místnosti")
        compose.onNodeWithText("Nastavení").assertExists()

        compose.onNodeWithContentDescription("Odhlásit").performClick()
        waitForText("Přihlásit")
        // Logging out must clear the stored token too, not just the screen.
        assertEquals("", AppPreferences(compose.activity).token)
    }

    @Test
    fun aPendingWarningIsShownUntilAcknowledged() {
        // eva's login leads to a warning screen first; the tabs appear only after Rozumím is
        // clicked.
        logIn("eva", "heslo123")
        waitForText("Prosíme, dodržujte pravidla slušného chování.")
        compose.onNodeWithText("Rozumím").performClick()
        waitForText("Chatovací místnosti")
    }

    @Test
    fun aRefusedRegistrationShowsTheServersMessage() {
        waitForText("Registrace")
        compose.onNodeWithText("Registrace").performClick()
        compose.onNode(hasSetTextAction() and hasText("Uživatelské jméno")).performTextInput("karel")
        compose.onNode(hasSetTextAction() and hasText("E-mail")).performTextInput("karel@example.cz")
        // The date button's label is matched by substring. The form is taller than the screen, so
        // controls are scrolled into view before use.
        compose.onNodeWithText("Vybrat datum", substring = true).performScrollTo().performClick()
        // Lets the click open the platform DatePickerDialog before the shadow fetches it as the
        // latest dialog.
        compose.waitForIdle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months count from 0, so this sets 1 January 2000.
            updateDate(2000, 0, 1)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        compose.onNodeWithText("Chlapec").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Heslo")).performScrollTo().performTextInput("tajne123")
        compose.onNode(hasSetTextAction() and hasText("Heslo pro kontrolu")).performScrollTo().performTextInput("jine1234")
        // onNode needs exactly one toggleable node on the form.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("Zaregistrovat se").performScrollTo().performClick()
        // The two passwords differ, tajne123 against jine1234, so the form must end with the
        // mismatch message.
        waitForText("Hesla se neshodují.")
    }
}
