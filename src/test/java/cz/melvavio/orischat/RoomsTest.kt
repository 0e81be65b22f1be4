package cz.melvavio.orischat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomsTest {
    private val stub = StubServer(loginAs = "anna")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /** Waits for the text outside the input fields, where a message typed but not sent stays. */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun openARoomAndSendAMessage() {
        waitForText("Hlavní pokec")
        compose.onNodeWithText("Hlavní pokec").performClick()
        waitForText("Ahoj všichni, je tu někdo?")

        compose.onNode(hasSetTextAction() and hasText("Zpráva")).performTextInput("Ahoj Petře, jsem tu.")
        compose.onNodeWithText("Odeslat").performClick()
        waitForText("Ahoj Petře, jsem tu.")
    }
}
