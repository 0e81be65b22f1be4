/*
 * Walks the forum as tomas: it opens a category, founds a topic with a first post, replies in it
 * and returns to see the post count grow. Each step waits for text because screens load from the
 * stub asynchronously. The rule chain keeps the stub running for the activity's whole life.
 */
package cz.melvavio.orischat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForumTest {
    private val stub = StubServer(loginAs = "tomas")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * Polls for up to 10 s until at least one node shows the text; onNodeWithText alone would fail
     * at once on a screen that is still loading.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun createATopicReplyAndSeeBothPosts() {
        waitForText("Chatovací místnosti")
        compose.onNodeWithText("Fórum").performClick()
        waitForText("Pokec o všem")
        compose.onNodeWithText("Pokec o všem").performClick()
        // An existing topic showing means the category's topic list has loaded before the
        // new-topic dialog opens.
        waitForText("Co jste dnes dělali?")

        compose.onNodeWithText("Nové téma").performClick()
        compose.onNode(hasSetTextAction() and hasText("Název tématu")).performTextInput("Výlet na Sněžku")
        compose.onNode(hasSetTextAction() and hasText("První příspěvek")).performTextInput("Kdo jde s námi?")
        compose.onNodeWithText("Založit").performClick()
        // The topic row shows author and post count; 1 is the founding post.
        waitForText("tomas · 1 příspěvků")

        compose.onNodeWithText("Výlet na Sněžku").performClick()
        waitForText("Kdo jde s námi?")
        compose.onNode(hasSetTextAction() and hasText("Odpověď jako tomas")).performTextInput("Jdu taky.")
        compose.onNodeWithText("Odpovědět").performClick()
        waitForText("Jdu taky.")
        // The founding post must stay shown alongside the reply.
        compose.onNodeWithText("Kdo jde s námi?").assertExists()

        compose.onNodeWithContentDescription("Zpět").performClick()
        // Going back must reload the list: the founding post plus the reply make 2.
        waitForText("tomas · 2 příspěvků")
    }
}
