/*
 * The three tabs of the main screen: rooms, friends and settings.
 */
package cz.melvavio.orischat.ui

private enum class MainTab {
    ROOMS,
    FRIENDS,
    SETTINGS
}
