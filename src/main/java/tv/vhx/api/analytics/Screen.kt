package tv.vhx.api.analytics

enum class Screen(val value: String) {
    NONE("none"),
    ACCOUNT_CREATION("account_creation"),
    COLLECTION_DETAIL("collection_detail"),
    VIDEO_DETAIL("video_detail"),
    SEARCH("search")
}

data class ScreenEvent(val screen: Screen, val collectionId: Long?, val videoId: Long?, val productId: Long?)

data class VideoDetailIdSet(val videoId: Long?, val collectionId: Long?, val productId: Long?)
