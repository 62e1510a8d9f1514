package tv.vhx.billing

import androidx.fragment.app.FragmentActivity
import io.reactivex.Single
import tv.vhx.VHXApplication

/**
 * Buys through the store. A paid purchase leaves its receipt in the preferences until it is
 * associated with the account.
 */
object BillingViewModel {
    fun buy(activity: FragmentActivity, sku: String, productId: Long): Single<PurchaseResult> =
        PlayStore.purchase(activity, sku)
            .map { answer ->
                val token = answer.purchaseToken
                if (token == null) PurchaseResult(PurchaseResult.Type.CANCELED)
                else {
                    VHXApplication.preferences.unsentReceiptData = ReceiptData(sku, productId, token)
                    PurchaseResult(PurchaseResult.Type.SUCCESS)
                }
            }
            .onErrorReturn { PurchaseResult(PurchaseResult.Type.FAILED) }
}
