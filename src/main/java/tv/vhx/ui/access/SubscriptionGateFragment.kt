/*
 * Loads the brand's product and offers its purchase at its price, with sign-in as the other
 * choice. When a user who is not logged in asks to buy, sign-up opens first and the purchase
 * starts once the auth result comes back; a signed-in user buys at once. Permissions are refreshed
 * before the store is asked. A paid purchase leads to the receipt step, and a sent receipt to the
 * success step.
 */
package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.billing.BillingViewModel
import tv.vhx.billing.PurchaseResult
import tv.vhx.controllers.access.AccessController
import tv.vhx.dialog.showCouldNotLoadContentError
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.subscription.stepviews.ActionsStepFragment
import tv.vhx.ui.subscription.stepviews.SuccessStepFragment
import tv.vhx.util.Branded

/**
 * Sells the brand's subscription: subscribe (signing up first when anonymous), then the receipt
 * is associated with the account. A store that answers unpaid leaves the gate open.
 */
class SubscriptionGateFragment : GateFragment() {

    /**
     * The product's offer once loaded; copied to buyInfo only when the user asks to buy.
     */
    private var offer: BuyInfo? = null
    /**
     * Non-null only after a purchase request, so an auth result from a plain sign-in does not
     * start a purchase.
     */
    private var buyInfo: BuyInfo? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        childFragmentManager.setFragmentResultListener("GateFragment.stepEvent", viewLifecycleOwner) { _, result ->
            when (result.getString("GateFragment.stepEvent")) {
                "GateFragment.skuPurchaseRequested" -> {
                    buyInfo = offer
                    if (VHXApplication.preferences.isLoggedIn) buy() else navigateToAuthGate(AuthGateFragment.FirstStep.SIGN_UP)
                }
                "GateFragment.signInRequested" -> navigateToAuthGate(AuthGateFragment.FirstStep.SIGN_IN)
                "GateFragment.receiptAssociated" -> navigateTo(SuccessStepFragment())
                "GateFragment.associationError" -> setVisibleNavButtons(null, NavButton.FINISH_LATER)
                "GateFragment.allSet" -> closeGateStack()
            }
        }
        // A sign-in that already unlocks the product closes the gate instead of buying again.
        parentFragmentManager.setFragmentResultListener("AuthGateFragment.authResult", viewLifecycleOwner) { _, _ ->
            if (AccessController.isProductUnlocked(Branded.productId)) closeGateStack() else if (buyInfo != null) buy()
        }
        if (savedInstanceState == null) openFirstStep { }
    }

    override fun openFirstStep(onOpened: () -> Unit) {
        // An unsent receipt is sent first, through the base gate's receipt step, before any offer
        // is loaded.
        if (VHXApplication.preferences.unsentReceiptData != null) return super.openFirstStep(onOpened)
        // A product without a buy offer shows no step and onOpened is not called. A failed load
        // offers a retry that rebuilds the view.
        BrandInteractor.siteApiClient.product(Branded.productId).get().firstOrError()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { showCouldNotLoadContentError { retryContentLoad() } },
                onSuccess = { product ->
                    val offer = product.buy ?: return@subscribeBy
                    this.offer = BuyInfo(offer.sku, product.id)
                    navigateTo(
                        ActionsStepFragment.newInstance(
                            getString(R.string.subscription_title_text), product.title,
                            getString(R.string.subscription_subscribe_button, offer.price) to "GateFragment.skuPurchaseRequested",
                            getString(R.string.subscription_sign_in_title_text) to "GateFragment.signInRequested"
                        )
                    )
                    onOpened()
                }
            ).addTo(compositeDisposable)
    }

    private fun buy() {
        // Nothing happens without a requested offer or an attached activity. The result is handled
        // on the main thread, and anything but SUCCESS leaves the gate on its current step.
        val buyInfo = buyInfo ?: return
        val activity = activity ?: return
        AccessApiClient.updateUserPermissions()
            .flatMap { BillingViewModel.buy(activity, buyInfo.sku, buyInfo.productId) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onSuccess = { result ->
                if (result.type == PurchaseResult.Type.SUCCESS) navigateTo(ReceiptAssociationStepFragment())
            }).addTo(compositeDisposable)
    }
}
