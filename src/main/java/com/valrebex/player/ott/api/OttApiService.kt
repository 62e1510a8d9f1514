package com.valrebex.player.ott.api

import com.valrebex.player.ott.models.video.OttVideoFile
import com.valrebex.player.ott.models.video.OttVideoInfo
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * The OTT API calls the player makes. The application builds it with Retrofit, its base URL and headers.
 */
interface OttApiService {
    /**
     * Both calls return cold Singles, so nothing is sent until they are subscribed.
     */
    @GET("videos/{id}")
    fun ottVideo(@Path("id") videoId: Long): Single<OttVideoInfo>

    /**
     * OttStreamProvider takes the first "hls" file of this list.
     */
    @GET("videos/{id}/files")
    fun videoFiles(@Path("id") videoId: Long): Single<List<OttVideoFile>>
}
