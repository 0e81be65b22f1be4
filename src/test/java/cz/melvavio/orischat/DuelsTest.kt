/*
 * Drives the duels tab as a logged-in user: it votes in the first shown pair through the UI and
 * expects the chosen user to top the ranking. The stub rule is chained outside the compose rule,
 * so the server is up before MainActivity launches. The stub is also queried directly to learn
 * which username stands first in that pair.
 */
package cz.melvavio.orischat

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DuelsTest {
    private val stub = StubServer(loginAs = "petr")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun voteAndSeeTheRankingChange() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Duely").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Duely").performClick()
        // Two matching nodes mean both sides of the pair have loaded.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Better orientation").fetchSemanticsNodes().size == 2 }
        val petr = stub.token("petr")
        val duelId = stub.call("duels", token = petr).getJSONArray("duels").getJSONObject(0).getInt("id")
        val left = stub.call("duels/pair&duel_id=$duelId", token = petr).getJSONObject("first").getString("username")

        // Index 0 is the first pair member, the one read as left above; after one vote it has 1
        // win of 1 duel, which is 100 %.
        compose.onAllNodesWithText("Better orientation")[0].performClick()
        val row = hasText("#1 $left") and hasText("100 % · 1 výhry z 1 duelů")
        // performScrollToNode throws while no such row exists, so runCatching turns it into a
        // retry until the ranking refreshes or 10 s pass.
        compose.waitUntil(10_000) {
            runCatching { compose.onNode(hasScrollAction()).performScrollToNode(row) }.isSuccess
        }
    }
}
