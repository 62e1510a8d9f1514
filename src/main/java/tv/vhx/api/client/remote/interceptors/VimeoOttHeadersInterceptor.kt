/*
 * Rewrites each outgoing request with the OTT agent and User-Agent headers. When the provider
 * returns a token, it also adds a bearer Authorization header.
 */
package tv.vhx.api.client.remote.interceptors

import android.os.Build
import okhttp3.Interceptor
import okhttp3.Response
import tv.vhx.VHXApplication
import tv.vhx.util.Branded

/**
 * Adds the OTT headers, the user agent and, when signed in, the bearer token to each request.
 */
class VimeoOttHeadersInterceptor(private val accessTokenProvider: () -> String?) : Interceptor {
    companion object {
        /**
         * Built on each read from the app version and the branded site.
         */
        val xOttHeaderValue: String
            get() = "android/${VHXApplication.versionName} site/${Branded.siteId}"

        val vimeoOttUserAgent: String
            get() = "${Branded.appName}/${VHXApplication.versionName} (Android ${Build.VERSION.RELEASE})"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("X-OTT-Agent", xOttHeaderValue)
            .header("User-Agent", vimeoOttUserAgent)
        // The provider is asked on each request, so a new token applies from the next request on.
        accessTokenProvider()?.let { request.header("Authorization", "Bearer $it") }
        return chain.proceed(request.build())
    }
}
