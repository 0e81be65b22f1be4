/*
 * Runs the app under Robolectric against the stub server, already logged in as tomas, and drives
 * its Compose UI by visible texts. Each test first opens the wall tab and waits until the post
 * "Hledám tip na dobrou knihu na víkend." has loaded. The UI state is then checked against the
 * server, which is read directly through stub.call.
 */
package cz.melvavio.orischat

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WallTest {
    private val stub = StubServer(loginAs = "tomas")
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The stub is the outer rule, so the server runs and the server URL and session are stored
     * before MainActivity starts; otherwise the app would start with the previous settings.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openWall() {
        waitForText("Zeď")
        compose.onNodeWithText("Zeď").performClick()
        waitForText("Hledám tip na dobrou knihu na víkend.")
    }

    /**
     * This reads the wall straight from the server, so it checks what was really stored, not just
     * what the screen shows.
     */
    private fun wallContents(): String = stub.call("wall", token = stub.token("tomas")).getJSONArray("posts").toString()

    @Test
    fun postSeeItAndDeleteIt() {
        val post = "Kdo si zahraje Carcassonne?"
        openWall()
        val field = compose.onNode(hasSetTextAction())
        // A text of only spaces must leave the add button disabled.
        field.performTextInput("   ")
        compose.onNodeWithText("Přidat příspěvek").assertIsNotEnabled()

        field.performTextInput(post)
        compose.onNodeWithText("Přidat příspěvek").performClick()
        compose.waitUntil(10_000) {
            // The typed text also matches inside the input field, so that field is excluded; this
            // waits until the post appears as a wall entry.
            compose.onAllNodes(hasText(post) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals("", field.fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        assertTrue(wallContents().contains(post))

        // onNodeWithText fails unless exactly one node matches, so the new post must be the only
        // one offering "Smazat".
        compose.onNodeWithText("Smazat").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText(post).fetchSemanticsNodes().isEmpty() }
        assertFalse(wallContents().contains(post))
    }

    @Test
    fun noDeleteOnSomeoneElsesPost() {
        openWall()
        assertTrue(compose.onAllNodesWithText("Nahlásit").fetchSemanticsNodes().isNotEmpty())
        compose.onNodeWithText("Smazat").assertDoesNotExist()
    }
}
