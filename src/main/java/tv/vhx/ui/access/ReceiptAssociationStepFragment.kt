/*
 * Sends the stored unsent receipt to the server and refreshes the user's permissions, then reports
 * the outcome to its gate by step event. The receipt is cleared only when both succeed. A failure
 * shows an error text and lets the user retry or put it off.
 */
package tv.vhx.ui.access

import android.view.View
import android.view.ViewGroup
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.onClick

/**
 * Sends the stored receipt of a paid purchase to the server, which ties it to the account; the
 * receipt is kept until then, and the user may retry or leave it for later.
 */
class ReceiptAssociationStepFragment : StepFragment() {

    /**
     * False makes the gate hide both its back and close buttons while this step shows.
     */
    override val allowNavigation: Boolean
        get() = false

    override fun createContentView(container: ViewGroup?) {
        View.inflate(context, R.layout.subscription_receipt_association_layout, container)
        setTitle(R.string.subscription_receipt_association_title_text)
        findViewById<View>(R.id.receipt_association_retry)?.onClick {
            sendStepEvent("GateFragment.userRetried")
            associate()
        }
        findViewById<View>(R.id.receipt_association_later)?.onClick { sendStepEvent("GateFragment.retryAssociationLater") }
        associate()
    }

    private fun associate() {
        // With no receipt stored, the step reports success at once.
        val receipt = VHXApplication.preferences.unsentReceiptData ?: return sendStepEvent("GateFragment.receiptAssociated")
        showLoading()
        // Clears an error text left by a failed earlier try.
        description = null
        // The receipt is cleared only after the permissions refresh has also succeeded, so a
        // failure in either keeps it for a retry.
        RestClient.getApiServicesV2().associateReceipt(receipt)
            .andThen(AccessApiClient.updateUserPermissions())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    hideLoading()
                    setDescription(R.string.subscription_receipt_association_error_text)
                    sendStepEvent("GateFragment.associationError")
                },
                onSuccess = {
                    VHXApplication.preferences.unsentReceiptData = null
                    sendStepEvent("GateFragment.receiptAssociated")
                }
            ).addTo(compositeDisposable)
    }
}
