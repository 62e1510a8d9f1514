package tv.vhx.api.response

import com.google.gson.annotations.SerializedName

/**
 * An error the API explains in its body, e.g. {"error": "concurrent_limit", "code": 5100, "details": {"limit": 2}}.
 */
data class ErrorResponse(@SerializedName("error") val error: String?, @SerializedName("details") val details: Details?, @SerializedName("code") val code: Int? = null) {
    data class Details(@SerializedName("limit") val limit: Int?)
}
