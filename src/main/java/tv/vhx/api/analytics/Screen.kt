/*
 * Lists the screens with their wire names, and two holders that pair a screen or video with
 * optional collection, video and product ids.
 */
package tv.vhx.api.analytics

enum class Screen(val value: String) {
    NONE("none"),
    ACCOUNT_CREATION("account_creation"),
    COLLECTION_DETAIL("collection_detail"),
    VIDEO_DETAIL("video_detail"),
    SEARCH("search"),
    BROWSE("browse"),
    LOGIN("login"),
    LOGIN_SUCCESSFUL("login_successful"),
    PURCHASES("purchases"),
    OFFLINE_VIDEOS("offline_videos"),
    MY_LIST("my_list"),
    LIVE_EVENT("live_event"),
    METADATA_SEARCH("metadata_search"),
    UNAVAILABLE_GEOBLOCKED("unavailable_geoblocked"),
    KNOWLEDGE_BASE("knowledge_base"),
    CONTACT_FORM("contact_form"),
    PRODUCT_DETAIL("product_detail")
}

data class ScreenEvent(val screen: Screen, val collectionId: Long?, val videoId: Long?, val productId: Long?)

/**
 * Unlike ScreenEvent it names no screen; each id may be null.
 */
data class VideoDetailIdSet(val videoId: Long?, val collectionId: Long?, val productId: Long?)
