/*
 * Runs the purchase gate for a single item. It loads the item context from the arguments, then
 * shows the purchase screen as an embedded child on TV or as a bottom sheet dialog elsewhere.
 * Child steps report events through a fragment result listener, and those events drive navigation
 * to the auth gate, the purchase, receipt association, success, or closing the stack. The
 * requested BuyInfo is kept so the purchase can resume once sign-in or sign-up reports back.
 * View-bound loads go into viewDisposable, which is cleared with the view, while the purchase
 * chain uses the inherited compositeDisposable.
 */
package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentTransaction
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.billing.BillingViewModel
import tv.vhx.billing.PurchaseResult
import tv.vhx.controllers.access.AccessController
import tv.vhx.dialog.showCouldNotLoadContentError
import tv.vhx.extension.stackTag
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.FragmentBundleHelper
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.PurchaseProductBottomSheetDialogFragment
import tv.vhx.ui.product.tv.TvPurchaseProductFragment
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.stepviews.SuccessStepFragment
import tv.vhx.util.Device

class TvodGateFragment : GateFragment() {

    /**
     * Refers to the shared BillingViewModel rather than creating an instance for each fragment.
     */
    private val billingViewModel = BillingViewModel

    /**
     * Set only on the non-TV path. It is hidden when a step is shown and dismissed in
     * onDestroyView.
     */
    private var dialogFragment: DialogFragment? = null

    /** Loads that touch the view or the child manager, disposed with the view. */
    private val viewDisposable = CompositeDisposable()

    /**
     * Assigned only when the item load succeeds, so reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var itemContext: ItemContext<*>

    /**
     * Written when a SKU purchase is requested and read by buy and by the auth result listener. It
     * stays null if the result bundle carries no parcelable under the buyInfo key.
     */
    var buyInfo: BuyInfo? = null
        private set

    /**
     * Looked up on each access, so it is null whenever the view lacks this id.
     */
    private val backgroundLayout: View?
        get() = findViewById(R.id.gate_fragment_background_layout)

    private val navigationBar: View?
        get() = findViewById(R.id.gate_fragment_navigation_bar)

    /**
     * Builds a new Single on each access. Without arguments it fails at once, which leads to the
     * retry dialog.
     */
    private val itemContextSingle: Single<ItemContext<*>>
        get() = arguments?.let {
            FragmentBundleHelper.getItemContext(it, ITEM_ARGUMENT_KEY, BrandInteractor.siteApiClient)
        } ?: Single.error(Exception("Failed to load content"))

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On failure, a dialog lets the user retry through retryContentLoad.
        itemContextSingle
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { showCouldNotLoadContentError { retryContentLoad() } },
                onSuccess = {
                    itemContext = it
                    if (Device.isTv()) {
                        // Uses the item id as the fragment tag.
                        childFragmentManager
                            .beginTransaction()
                            .add(R.id.gate_fragment_content, TvPurchaseProductFragment.newInstance(itemContext), itemContext.item.id.toString())
                            .commit()
                    } else {
                        // Hides the gate chrome so only the bottom sheet shows. navigateTo makes
                        // it visible again when a step opens.
                        backgroundLayout?.visibility = View.INVISIBLE
                        navigationBar?.visibility = View.INVISIBLE
                        dialogFragment = PurchaseProductBottomSheetDialogFragment.newInstance(itemContext).also { dialog ->
                            dialog.show(childFragmentManager, dialog.stackTag)
                        }
                    }
                }
            ).addTo(viewDisposable)

        // Both listeners are bound to viewLifecycleOwner, so they are removed when the view is
        // destroyed.
        setupStepEventListener()
        setupAuthResultListener()
        // A receipt left unsent sends the gate straight on. Logged-in users open the first step,
        // and everyone else must set up an account first.
        if (VHXApplication.preferences.unsentReceiptData != null) {
            if (VHXApplication.preferences.isLoggedIn) openFirstStep { }
            else navigateToAuthGate(AuthGateFragment.FirstStep.ACCOUNT_SETUP)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // dismissAllowingStateLoss avoids a crash when the view is torn down after the state has
        // been saved.
        dialogFragment?.dismissAllowingStateLoss()
        dialogFragment = null
        // clear rather than dispose keeps the container usable when the view is created again.
        viewDisposable.clear()
    }

    override fun navigateTo(stepFragment: StepFragment, launchAnimation: LaunchAnimation?): FragmentTransaction {
        // Posted to the UI handler, so the visibility changes run after the current work while the
        // transaction is returned at once. The dialog is hidden, not dismissed, so it stays
        // attached until onDestroyView.
        VHXApplication.uiHandler.post {
            backgroundLayout?.visibility = View.VISIBLE
            navigationBar?.visibility = View.VISIBLE
            dialogFragment?.dialog?.hide()
        }
        return super.navigateTo(stepFragment, launchAnimation)
    }

    private fun setupStepEventListener() {
        // The request key and the bundle key share the same string.
        childFragmentManager.setFragmentResultListener("GateFragment.stepEvent", viewLifecycleOwner) { _, result ->
            when (result.getString("GateFragment.stepEvent")) {
                // A cancelled purchase dialog closes the gate exactly as a finished flow does.
                DIALOG_CANCELED,
                "GateFragment.allSet" -> {
                    closeGateStack()
                }
                "GateFragment.receiptAssociated" -> {
                    navigateTo(SuccessStepFragment())
                }
                "GateFragment.retryAssociationLater" -> {
                    // Reuses the FINISH_LATER button's own click handler. Nothing happens if that
                    // button is absent.
                    getView(NavButton.FINISH_LATER)?.callOnClick()
                }
                "GateFragment.userRetried" -> {
                    // Passing null for both slots clears the visible nav buttons.
                    setVisibleNavButtons(null, null)
                }
                "GateFragment.signUpRequested" -> {
                    navigateToAuthGate(AuthGateFragment.FirstStep.SIGN_UP)
                }
                "GateFragment.signInRequested" -> {
                    navigateToAuthGate(AuthGateFragment.FirstStep.SIGN_IN)
                }
                "GateFragment.skuPurchaseRequested" -> {
                    // Stored before the login check so the auth result listener can resume this
                    // purchase after signing up.
                    buyInfo = result.getParcelable("SubscriptionGateFragment.buyInfo")

                    // Logged-out users go to sign-up first, and buy runs later from
                    // setupAuthResultListener.
                    if (VHXApplication.preferences.isLoggedIn) buyInfo?.let { buy(it.sku) }
                    else navigateToAuthGate(AuthGateFragment.FirstStep.SIGN_UP)
                }
                "GateFragment.closeAndNavigateToItem" -> {
                    // The gate closes only after the destination loads, so a failure leaves it
                    // open and shows a toast.
                    FragmentBundleHelper.getItemContext(result, "GateFragment.navigateToItem", BrandInteractor.siteApiClient)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                            onError = { VHXApplication.showToast(R.string.general_errors_generic_check_connection_error) },
                            onSuccess = { destinationItemContext ->
                                closeGateStack()
                                val navActivity = activity as? NavigationController
                                val screen = arguments?.getString(SCREEN_ARGUMENT_KEY)?.let {
                                    // Screen.valueOf throws on an unknown name. newInstance stores
                                    // screen.name, so the value round-trips.
                                    Screen.valueOf(it)
                                }
                                if (navActivity != null && screen != null) {
                                    // Navigation is skipped without notice if the activity is not
                                    // a NavigationController or no screen was passed.
                                    navActivity.navigateTo(ItemRouter(screen).getTargetFor(destinationItemContext))
                                }
                            }
                        ).addTo(viewDisposable)
                }
                "GateFragment.associationError" -> {
                    // Leaves only FINISH_LATER visible so the user can defer association.
                    setVisibleNavButtons(null, NavButton.FINISH_LATER)
                }
            }
        }
    }

    private fun setupAuthResultListener() {
        // Registered on parentFragmentManager, so the auth result must be posted to that manager
        // to arrive here.
        parentFragmentManager.setFragmentResultListener("AuthGateFragment.authResult", viewLifecycleOwner) { _, result ->
            if (result.get("AuthGateFragment.authResult") == "GateFragment.allSet") {
                // Without buyInfo the auth step was not part of a purchase, and nothing happens.
                val buyInfo = buyInfo ?: return@setFragmentResultListener

                // Signing in may reveal that the product is already owned, so the gate closes
                // instead of charging again.
                if (!AccessController.isProductUnlocked(buyInfo.productId)) buy(buyInfo.sku)
                else closeGateStack()
            }
        }
    }

    /**
     * Bills the given SKU but takes productId from buyInfo. It does nothing when the activity or
     * buyInfo is null.
     */
    private fun buy(billingProductSku: String) {
        activity?.apply {
            buyInfo?.let { buyInfo ->
                val productId = buyInfo.productId
                AnalyticsClient.sendEvent(PlatformEventType.PURCHASE_STARTED, screen = screen, productId = productId)

                // Permissions are refreshed first so that isProductUnlocked sees the current
                // access.
                AccessApiClient
                    .updateUserPermissions()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap { _ ->
                        // Products already unlocked skip billing and go straight to the success step
                        if (AccessController.isProductUnlocked(productId)) {
                            Single.just(SuccessStepFragment())
                        } else {
                            billingViewModel
                                .buy(this, billingProductSku, productId)
                                .map { result ->
                                    when (result.type) {
                                        // Only a successful purchase reports completion and moves
                                        // to receipt association.
                                        PurchaseResult.Type.SUCCESS -> {
                                            AnalyticsClient.sendEvent(PlatformEventType.PURCHASE_COMPLETED, productId = productId)
                                            ReceiptAssociationStepFragment()
                                        }
                                        // Cancel and failure become errors. With an empty onError,
                                        // the user stays on the purchase screen.
                                        PurchaseResult.Type.CANCELED,
                                        PurchaseResult.Type.FAILED -> throw Exception("Purchase result: ${result.type}")
                                    }
                                }
                        }
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = { },
                        onSuccess = { fragment -> navigateTo(fragment) }
                    ).addTo(compositeDisposable)
            }
        }
    }

    companion object {

        /**
         * Keys for the arguments bundle. The screen is stored by name and read back with
         * Screen.valueOf.
         */
        const val ITEM_ARGUMENT_KEY = "TvodGateFragment.item"
        const val SCREEN_ARGUMENT_KEY = "TvodGateFragment.screen"
        /**
         * Handled together with allSet in the step event listener.
         */
        const val DIALOG_CANCELED = "TvodGateFragment.dialogCanceled"

        /**
         * Writes the screen name into the bundle, then adds the item context to the same bundle
         * under ITEM_ARGUMENT_KEY.
         */
        fun newInstance(itemContext: ItemContext<*>, screen: Screen) = TvodGateFragment().apply {
            arguments = bundleOf(
                SCREEN_ARGUMENT_KEY to screen.name,
            ).also { FragmentBundleHelper.putItemContext(it, ITEM_ARGUMENT_KEY, itemContext) }
        }
    }
}
