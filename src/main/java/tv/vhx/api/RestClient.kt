package tv.vhx.api

import androidx.lifecycle.MutableLiveData
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import tv.vhx.VHXApplication
import tv.vhx.accessTokenProvider
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.client.remote.interceptors.VimeoOttHeadersInterceptor

/**
 * Builds the API service once; reset() makes the next call build it anew. Each request goes to the
 * base URL setting of its moment, so a changed setting reaches the service the player holds too.
 */
object RestClient {
    /**
     * The refresh token held when the server refused the signed-in token.
     */
    val invalidRefreshTokenLiveData = MutableLiveData<String>()

    private var apiServicesV2: ApiServicesV2? = null

    @Synchronized
    fun getApiServicesV2(): ApiServicesV2 = apiServicesV2 ?: Retrofit.Builder()
        .baseUrl(baseUrl())
        .client(
            OkHttpClient.Builder()
                .addInterceptor { chain ->
                    val base = baseUrl().toHttpUrl()
                    val url = chain.request().url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
                    chain.proceed(chain.request().newBuilder().url(url).build()).also { response ->
                        // A signed-in request refused: the stored refresh token goes to the home screen's check.
                        if (response.code == 401 && response.request.header("Authorization") != null) {
                            VHXApplication.preferences.privateOAuthToken?.refreshToken?.let { invalidRefreshTokenLiveData.postValue(it) }
                        }
                    }
                }
                .addInterceptor(VimeoOttHeadersInterceptor(::accessTokenProvider))
                .build()
        )
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(ApiServicesV2::class.java)
        .also { apiServicesV2 = it }

    private fun baseUrl() = VHXApplication.preferences.baseUrl.trimEnd('/') + "/"

    /**
     * Requests go with [token] from now on, as after it was refreshed.
     */
    fun refreshDefaultToken(token: OAuthToken?) = AccessApiClient.refreshAccessToken(token?.accessToken)

    @Synchronized
    fun reset() {
        apiServicesV2 = null
    }
}
