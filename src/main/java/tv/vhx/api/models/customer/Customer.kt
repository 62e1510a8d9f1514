package tv.vhx.api.models.customer

import com.google.gson.annotations.SerializedName

data class Customer(
    @SerializedName("id") val id: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("name") val userName: String?,
    @SerializedName("sso_id") val ssoId: String?
)
