/*
 * Checks winPercent of DuelRankingItem: 2 wins in 3 duels give 66, not 67, so the value is
 * truncated; 0 duels give 0.
 */
package cz.melvavio.orischat.data

import org.junit.Assert.assertEquals
import org.junit.Test

class DuelRankingItemTest {
    private fun percent(wins: Int, duels: Int) = DuelRankingItem(1, "eva", "", duels, wins).winPercent

    @Test
    fun winPercentTruncatesAndIsZeroWithoutDuels() {
        assertEquals(66, percent(wins = 2, duels = 3))
        assertEquals(0, percent(wins = 0, duels = 0))
    }
}
