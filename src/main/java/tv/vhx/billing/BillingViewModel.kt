package tv.vhx.billing

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import java.lang.ref.WeakReference
import io.reactivex.Single
import tv.vhx.VHXApplication

/**
 * Buys through the store. A paid purchase leaves its receipt in the preferences until it is
 * associated with the account.
 */
object BillingViewModel {
    private var activity: WeakReference<FragmentActivity>? = null

    /**
     * The paid purchase not yet associated with the account, as last read.
     */
    var unsentReceiptData: ReceiptData? = null
        private set

    /**
     * The store answers in the activity in front.
     */
    fun onResume(activity: FragmentActivity) {
        this.activity = WeakReference(activity)
        refreshUnsentReceiptData()
    }

    fun onDestroy() {
        activity = null
    }

    /**
     * The store stand-in answers through its Single, not through activity results.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = refreshUnsentReceiptData()

    fun refreshUnsentReceiptData() {
        unsentReceiptData = VHXApplication.preferences.unsentReceiptData
    }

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
