/*
 * Holds the two DuelProfile entries that together make up one duel.
 */
package cz.melvavio.orischat.data

data class DuelPair(
    val first: DuelProfile,
    val second: DuelProfile
)
