package com.valrebex.player.ott.api

import com.valrebex.player.ott.models.video.OttVideoInfo
import io.reactivex.Single

/**
 * The OTT site and credentials the player library works with. The application sets it up once
 * with [init] before any OTT request.
 */
class OttClient private constructor(
    private val accessTokenProvider: () -> String?,
    val siteId: String,
    val baseUrl: String,
    val apiService: OttApiService,
    val xOttHeader: String
) {
    /**
     * Empty until the application sets it.
     */
    var userAgent: String = ""

    // A var would clash on the JVM with setOttUserId, so the id has its own field.
    private var userId: String? = null

    val ottUserId: String?
        get() = userId

    fun setOttUserId(id: String?) {
        userId = id
    }

    /**
     * Asks the application each time, so a refreshed token is always used.
     */
    fun getAccessToken(): String? = accessTokenProvider()

    /** What the OTT API tells the player of a video. */
    fun getOttVideo(videoId: Long): Single<OttVideoInfo> = apiService.ottVideo(videoId)

    companion object {
        // Volatile, so an instance set by init on one thread is seen by getInstance on others.
        @Volatile
        private var instance: OttClient? = null

        fun init(
            accessTokenProvider: () -> String?,
            siteId: String,
            baseUrl: String,
            apiService: OttApiService,
            xOttHeader: String
        ) {
            // A second init replaces the client; clients already got from getInstance keep their
            // old values.
            instance = OttClient(accessTokenProvider, siteId, baseUrl, apiService, xOttHeader)
        }

        // Throws IllegalStateException when init has not run.
        fun getInstance(): OttClient = checkNotNull(instance) { "OttClient.init was not called" }
    }
}
