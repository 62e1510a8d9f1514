package tv.vhx.api.models.customer

import com.google.gson.annotations.SerializedName

/**
 * The server's "name" is read into userName; any field may be missing from the answer.
 */
data class Customer(
    @SerializedName("id") val id: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("name") val userName: String?,
    @SerializedName("sso_id") val ssoId: String?,
    @SerializedName("avatar") val avatar: Avatar? = null
)

/**
 * The URLs of a user's picture; none when the user has not set one.
 */
data class Avatar(@SerializedName("medium") val medium: String? = null)
