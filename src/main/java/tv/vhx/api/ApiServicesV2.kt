package tv.vhx.api

import com.google.gson.JsonObject
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.api.OttApiService
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.DELETE
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.customer.Customer
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.billing.ReceiptData

/**
 * The app's endpoints of the OTT API, beside the player's own.
 */
interface ApiServicesV2 : OttApiService {
    @GET("videos/{id}")
    fun video(@Path("id") id: Long): Single<Video>

    @GET("collections/{id}")
    fun collection(@Path("id") id: Long): Single<Collection>

    @GET("products/{id}")
    fun product(@Path("id") id: Long): Single<OTTProduct>

    @GET("products/{id}/items")
    fun productItems(@Path("id") id: Long, @Query("page") page: Int): Single<JsonObject>

    @GET("live_events/{id}")
    fun liveEvent(@Path("id") id: Long): Single<LiveEvent>

    @GET("videos/{id}/play_state")
    fun playState(@Path("id") id: Long): Single<JsonObject>

    @PUT("videos/{id}/play_state")
    fun updatePlayState(@Path("id") id: Long, @Body body: Map<String, Long>): Completable

    @GET("videos/{id}/up_next")
    fun upNext(@Path("id") id: Long, @Query("collection_id") collectionId: Long?, @Query("page") page: Int): Single<JsonObject>

    @GET("live_events/{id}/videos")
    fun liveEventVideos(@Path("id") id: Long, @Query("sort") sort: String, @Query("page") page: Int): Single<JsonObject>

    @GET("videos/{id}/text_tracks")
    fun textTracks(@Path("id") id: Long): Single<List<TextTrack>>

    @POST("oauth/token")
    fun signIn(@Body body: Map<String, String>): Single<AuthenticationResponse>

    @POST("users")
    fun signUp(@Body body: Map<String, String>): Single<AuthenticationResponse>

    @POST("magic_links")
    fun requestMagicLink(@Body body: Map<String, String>): Completable

    @POST("password_resets")
    fun requestPasswordReset(@Body body: Map<String, String>): Completable

    @GET("me")
    fun user(): Single<Customer>

    @GET("me/permissions")
    fun permissions(): Single<JsonObject>

    // Search, purchases and comments
    @GET("search")
    fun search(@Query("q") query: String, @Query("type") type: String, @Query("page") page: Int): Single<JsonObject>

    @GET("me/purchases")
    fun purchases(@Query("page") page: Int): Single<JsonObject>

    @GET("videos/{id}/comments")
    fun comments(@Path("id") videoId: Long, @Query("parent_id") parentId: Long?): Single<JsonObject>

    @POST("videos/{id}/comments")
    fun postComment(@Path("id") videoId: Long, @Body body: Map<String, @JvmSuppressWildcards Any?>): Completable

    @DELETE("comments/{id}")
    fun deleteComment(@Path("id") id: Long): Completable

    @POST("comments/{id}/report")
    fun reportComment(@Path("id") id: Long): Completable

    @GET("site")
    fun siteConfig(): Single<JsonObject>

    @POST("me/devices/revoke_others")
    fun revokeOtherDevices(): Single<JsonObject>

    @GET("browse")
    fun browse(): Single<JsonObject>

    @GET("collections/{id}/items")
    fun collectionItems(@Path("id") id: Long, @Query("page") page: Int): Single<JsonObject>

    @GET("videos")
    fun metadataSearch(@Query("metadata_kind") kind: String, @Query("metadata_value") value: String): Single<JsonObject>

    @GET("me/watchlist")
    fun myList(): Single<JsonObject>

    @PUT("me/watchlist/{id}")
    fun addToMyList(@Path("id") id: Long, @Query("type") type: String): Completable

    @DELETE("me/watchlist/{id}")
    fun removeFromMyList(@Path("id") id: Long, @Query("type") type: String): Completable

    @POST("receipts")
    fun associateReceipt(@Body receipt: ReceiptData): Completable

    @POST("oauth/revoke")
    fun revokeToken(@Body body: Map<String, String>): Completable

    @POST("push_tokens")
    fun registerPushToken(@Body body: Map<String, String>): Completable

    @POST("collector/events")
    fun sendAnalyticsEvent(@Body event: JsonObject): Completable
}
