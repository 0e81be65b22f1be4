package cz.melvavio.orischat.ui

/**
 * Top-level tabs of the extended layout, listed in display order.
 */
private enum class ExtendedTab {
    ROOMS,
    WALL,
    PEOPLE,
    DUELS,
    FORUM,
    SETTINGS
}
