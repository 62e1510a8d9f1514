package tv.vhx.billing

import com.google.gson.annotations.SerializedName

/**
 * A paid store purchase, kept until the server has tied it to the user's account.
 */
data class ReceiptData(
    @SerializedName("sku") val sku: String,
    @SerializedName("product_id") val productId: Long,
    @SerializedName("purchase_token") val purchaseToken: String
) {
    /** Still to be tied to an account: it holds the store's token for it. */
    fun isPending(): Boolean = purchaseToken.isNotEmpty()
}
