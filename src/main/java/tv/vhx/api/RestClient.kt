package tv.vhx.api

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import tv.vhx.VHXApplication
import tv.vhx.accessTokenProvider
import tv.vhx.api.client.remote.interceptors.VimeoOttHeadersInterceptor

/**
 * Builds the API service once against the preferences' base URL; reset() makes the next call build
 * it anew, with the state of that time.
 */
object RestClient {
    private var apiServicesV2: ApiServicesV2? = null

    @Synchronized
    fun getApiServicesV2(): ApiServicesV2 = apiServicesV2 ?: Retrofit.Builder()
        .baseUrl(VHXApplication.preferences.baseUrl.trimEnd('/') + "/")
        .client(OkHttpClient.Builder().addInterceptor(VimeoOttHeadersInterceptor(::accessTokenProvider)).build())
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(ApiServicesV2::class.java)
        .also { apiServicesV2 = it }

    @Synchronized
    fun reset() {
        apiServicesV2 = null
    }
}
