package tv.vhx.api.response

import com.google.gson.annotations.SerializedName

/**
 * An error the API explains in its body, e.g. {"error": "concurrent_limit", "details": {"limit": 2}}.
 */
data class ErrorResponse(@SerializedName("error") val error: String?, @SerializedName("details") val details: Details?) {
    data class Details(@SerializedName("limit") val limit: Int?)
}
