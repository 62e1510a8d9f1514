/*
 * The access and refresh tokens, either possibly null, under their JSON keys.
 */
package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName

data class OAuthToken(
    @SerializedName("access_token") val accessToken: String?,
    @SerializedName("refresh_token") val refreshToken: String?
)
