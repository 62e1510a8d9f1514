/*
 * Stand-in for Google Play's billing store, which is not here. Every purchase is answered unpaid,
 * as if the buyer had backed out; only a test's own call to answerNextPurchasePaid makes the next
 * one paid. Built with the app.
 */
package tv.vhx.billing

import android.app.Activity
import io.reactivex.Single

object PlayStore {
    /** A paid purchase carries the store's purchase token; an unpaid one has none. */
    class Answer(val purchaseToken: String?)

    private var nextPaidToken: String? = null

    fun answerNextPurchasePaid(purchaseToken: String) {
        nextPaidToken = purchaseToken
    }

    /**
     * Ignores activity and sku and shows nothing, unlike Play Billing, which shows a purchase
     * screen for the sku.
     */
    fun purchase(activity: Activity, sku: String): Single<Answer> = Single.fromCallable {
        Answer(nextPaidToken).also { nextPaidToken = null }
    }
}
