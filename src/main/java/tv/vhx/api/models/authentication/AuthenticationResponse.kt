package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName

/**
 * The server's answer to a sign-in or sign-up: a token, or word that a sign-in link was emailed.
 */
data class AuthenticationResponse(
    @SerializedName("access_token") val accessToken: String?,
    @SerializedName("refresh_token") val refreshToken: String?,
    @SerializedName("magic_link") val magicLink: Boolean?
) {
    sealed class Result {
        class Authenticated(val token: OAuthToken) : Result()
        object MagicLink : Result()
    }

    /**
     * Null when the answer holds neither a token nor a magic link.
     */
    val result: Result?
        get() = when {
            // A token wins over a magic link; the refresh token may be null.
            accessToken != null -> Result.Authenticated(OAuthToken(accessToken, refreshToken))
            magicLink == true -> Result.MagicLink
            else -> null
        }
}
