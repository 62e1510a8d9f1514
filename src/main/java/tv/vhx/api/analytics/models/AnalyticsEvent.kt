/*
 * Defines the event that is sent to the integrations and serialized for the OTT API. The base
 * class holds the action, hit type and creation time, plus settable site, user and content fields.
 * A video subclass adds the playback time, and a platform subclass takes everything in its
 * constructor. fromMap turns a player's map into a video event.
 */
package tv.vhx.api.analytics.models

import com.google.gson.annotations.SerializedName

/**
 * An event for the analytics integrations; the client fills in the site, user and titles.
 */
abstract class AnalyticsEvent(
    @SerializedName("action") val action: String,
    @SerializedName("hit_type") val hitType: String,
    @SerializedName("created_at") val createdAt: Long
) {
    /**
     * This constructor leaves these null; Gson writes each one under its annotated name.
     */
    @SerializedName("site_id") var siteId: Long? = null
    @SerializedName("user_email") var userEmail: String? = null
    @SerializedName("device_id") var deviceId: String? = null
    @SerializedName("platform_version") var platformVersion: String? = null
    @SerializedName("video_id") var videoId: Long? = null
    @SerializedName("video_title") var videoTitle: String? = null
    @SerializedName("collection_id") var collectionId: Long? = null
    @SerializedName("collection_title") var collectionTitle: String? = null

    companion object {
        /**
         * Builds the event of a player analytics map; maps of other hit types give null.
         */
        fun fromMap(map: Map<String, Any>): AnalyticsEvent? {
            // A missing hit_type is not "video" either, so it also gives null.
            if (map["hit_type"] != "video") return null
            val action = map["action"] as? String ?: return null
            // Numbers may arrive as any Number and are truncated, so current_time 12.7 becomes 12;
            // without created_at, the clock's seconds are used.
            return AnalyticsVideoEvent(
                action,
                (map["created_at"] as? Number)?.toLong() ?: (System.currentTimeMillis() / 1000),
                (map["current_time"] as? Number)?.toLong()
            ).apply {
                // Only the video id and title are copied; the collection fields and the product id
                // stay null.
                videoId = (map["video_id"] as? Number)?.toLong()
                videoTitle = map["video_title"] as? String
            }
        }
    }
}

class AnalyticsVideoEvent(action: String, createdAt: Long, @SerializedName("current_time") val currentTime: Long?) :
    AnalyticsEvent(action, "video", createdAt) {
    @SerializedName("product_id") var productId: Long? = null
}

/**
 * The snake-case parameter names mirror the JSON keys, hence the suppression.
 */
@Suppress("ConstructorParameterNaming")
class AnalyticsPlatformEvent(
    created_at: Long,
    action: String,
    hit_type: String,
    @SerializedName("platform_id") val platform_id: Int,
    @SerializedName("user_id") val user_id: String?,
    user_email: String?,
    device_id: String,
    @SerializedName("session_id") val session_id: String,
    @SerializedName("device_type") val device_type: String,
    @SerializedName("platform_type") val platform_type: String,
    platform_version: String,
    @SerializedName("screen") val screen: String?,
    @SerializedName("product_id") val product_id: Long,
    site_id: Long,
    extra_id: Long? = null,
    extra_title: String? = null,
    collection_id: Long? = null,
    collection_title: String? = null,
    @SerializedName("search_query") val search_query: String? = null
) : AnalyticsEvent(action, hit_type, created_at) {
    /**
     * The plain parameters are stored only here, in the base fields, so extra_id and extra_title
     * are serialized as video_id and video_title.
     */
    init {
        userEmail = user_email
        deviceId = device_id
        platformVersion = platform_version
        siteId = site_id
        videoId = extra_id
        videoTitle = extra_title
        collectionId = collection_id
        collectionTitle = collection_title
    }
}
