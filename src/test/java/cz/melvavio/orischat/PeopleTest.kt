/*
 * Exercises the people tab as petr: searching for a user and sending a friend request from their
 * profile, and reacting to a post on another user's profile. After each UI action the tests wait
 * for the screen to change. They then read the stub's state with another user's token to confirm
 * the server recorded the action.
 */
package cz.melvavio.orischat

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeopleTest {
    private val stub = StubServer(loginAs = "petr")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /** Scrolls the screen's list to the text, waiting until it has loaded; the screen is small. */
    private fun scrollTo(text: String) = compose.waitUntil(10_000) {
        // performScrollToNode throws while the text is absent, so the failure is caught and the
        // scroll retried until it succeeds or 10 s pass.
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    private fun openPeopleTab() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Lidé").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Lidé").performClick()
    }

    @Test
    fun searchOpenAProfileAndSendAFriendRequest() {
        openPeopleTab()
        // Typing a fragment, tom, must list matching users such as tomas.
        compose.onNode(hasSetTextAction() and hasText("Hledat")).performTextInput("tom")
        scrollTo("tomas")
        compose.onNodeWithText("tomas").performClick()

        scrollTo("+ Přidat tomas do přátel")
        compose.onNodeWithText("+ Přidat tomas do přátel").performClick()
        // The pending text replaces the add button once the request is stored.
        scrollTo("Žádost čeká na vyřízení.")
        // The server side is checked from tomas's side: user 2's profile, fetched with tomas's
        // token, must show the request as received.
        val petrAsSeenByTomas = stub.call("profile&user_id=2", token = stub.token("tomas")).getJSONObject("profile")
        assertEquals("received", petrAsSeenByTomas.getString("friend_status"))
    }

    @Test
    fun aReactionChangesTheCount() {
        openPeopleTab()
        scrollTo("jana")
        compose.onNodeWithText("jana").performClick()
        scrollTo("Hledám tip na dobrou knihu na víkend.")

        // Reaction counts are shown with a leading space. The first node reading 0 is clicked, and
        // the up_count check below shows that it counts up reactions.
        compose.onAllNodesWithText(" 0")[0].performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText(" 1").fetchSemanticsNodes().isNotEmpty() }
        // The stub is asked for user 5's wall with jana's token; the first post's up_count must
        // now be 1.
        val janasPost = stub.call("profile/wall&user_id=5", token = stub.token("jana")).getJSONArray("posts").getJSONObject(0)
        assertEquals(1, janasPost.getInt("up_count"))
    }
}
