package tv.vhx.navigation

/**
 * How a video's screen opens: in full screen, or to play the item's trailer.
 */
enum class NavigationOptions { FULLSCREEN, TRAILER }
