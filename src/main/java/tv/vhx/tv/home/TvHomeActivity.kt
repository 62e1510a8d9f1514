/*
 * Runs the TV home screen: it turns incoming intents into navigation, stacks fragments, and sends
 * key, motion and back events to whichever fragment is on top. Intents pass through DeepLinkHelper
 * to onDeepLink. prepareAndRun then pops any gate fragment, clears the stack and shows the loading
 * dialog. A fetch method checks the item on the API, dismisses the dialog on the main thread, and
 * navigates once delayed back-stack pops have run. The loading dialog, the pop handler and the
 * disposable container are shared by these steps, and onStop clears that container.
 * navigateToFragment hides the visible fragments and adds the destination, using its tag as the
 * back-stack name.
 */
package tv.vhx.tv.home

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.billing.BillingViewModel
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.access.GateAction
import tv.vhx.dialog.showForcedSignOutError
import tv.vhx.dialog.LoadingDialog
import tv.vhx.extension.addToContainer
import tv.vhx.extension.debugLog
import tv.vhx.extension.stackTag
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.GateActionRouter
import tv.vhx.search.SearchFragment
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.home.explore.TvBrowseViewModel
import tv.vhx.tv.home.library.TvLibraryFragment
import tv.vhx.tv.home.library.TvLibraryViewModel
import tv.vhx.tv.home.search.TvSearchFragment
import tv.vhx.tv.home.search.TvSearchViewModel
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.tv.utils.BaseTvActivity
import tv.vhx.ui.FragmentBundleHelper
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.product.tv.TvPurchaseProductFragment
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.DeepLinkHelper
import tv.vhx.util.download.ConnectivityHelper

class TvHomeActivity : BaseTvActivity(), NavigationController {
    companion object {
        /**
         * The four entries are passed in order as setCustomAnimations enter, exit, popEnter and
         * popExit in navigateToFragment, so the order here matters.
         */
        val NAV_ANIMATIONS = intArrayOf(
            R.anim.fade_in,
            R.anim.fade_out,
            R.anim.fade_in_fast,
            R.anim.fade_out_fast
        )

        /**
         * SPLASH_FADE_DURATION is the splash fade length and SPLASH_SCREEN_DURATION is the wait
         * before the fade starts, both in milliseconds.
         */
        var SPLASH_FADE_DURATION = 400L
        var SPLASH_SCREEN_DURATION = 3000L
        var CLOSE_DETAILS_DELAY = 500L
    }

    /**
     * Non-null only while a dialog is showing. showLoadingDialog uses this to avoid stacking
     * dialogs, and dismissLoadingDialog sets it back to null.
     */
    private var loadingDialog: LoadingDialog? = null
    private val billingViewModel = BillingViewModel
    private val searchFragment = SearchFragment.newInstance()
    /**
     * Bound to the main looper, so the delayed back-stack pops and end actions from
     * clearNavigationStack run on the UI thread.
     */
    private val popBackStackHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the fetch and resume subscriptions. onStop uses clear rather than dispose, so the same
     * container keeps accepting subscriptions after the next onResume.
     */
    private var compositeDisposable = CompositeDisposable()
    /**
     * Kept as one field so every onResume observes with the same instance.
     */
    private val invalidRefreshTokenObserver = Observer<String> { onResumeForcedSignOutCheck(it) }

    override fun getLayoutContentId() = R.layout.activity_tv_main

    private val homeFragment: TvHomeFragment?
        get() = getContentFragment() as? TvHomeFragment

    override fun onStart() {
        super.onStart()
        dismissSplashScreen()
    }

    override fun instantiateContentFragment(): Fragment = TvHomeFragment()

    /**
     * Pops a showing gate fragment and clears the stack before running the action. The pops are
     * only posted to the handler, so the action's fetch starts while those pops are still pending.
     */
    private fun prepareAndRun(activity: TvHomeActivity, action: () -> Unit) {
        VHXApplication.preferences.setBrowsingEnabled(true)
        activity.findSubscriptionFragment()?.let {
            if (it.isAdded) supportFragmentManager.popBackStackAllowingStateLoss()
        }

        activity.clearNavigationStack()
        activity.showLoadingDialog()
        action()
    }

    /**
     * Checks in fixed priority: collection plus video, then collection, then video, then live
     * event. For example, collectionId 5, videoId null and liveEventId 7 opens collection 5 and
     * ignores the live event. Returns false only when all three ids are null.
     */
    private fun onDeepLink(
        collectionId: Long?,
        videoId: Long?,
        liveEventId: Long?,
        contextParent: ContextParent? = null
    ): Boolean {
        if (collectionId != null && videoId != null) {
            prepareAndRun(this@TvHomeActivity) {
                fetchAndOpenCollectionAndVideo(collectionId, videoId, contextParent)
            }
        } else if (collectionId != null) {
            prepareAndRun(this@TvHomeActivity) {
                fetchAndOpenCollection(collectionId, contextParent)
            }
        } else if (videoId != null) {
            prepareAndRun(this@TvHomeActivity) {
                fetchAndOpenVideo(videoId, contextParent)
            }
        } else if (liveEventId != null) {
            prepareAndRun(this@TvHomeActivity) {
                fetchAndOpenLiveEvent(liveEventId)
            }
        } else {
            return false
        }
        return true
    }

    override fun onNewIntent(intent: Intent) {
        // setIntent comes after handling, so getIntent returns the newest intent from then on.
        super.onNewIntent(intent)
        handleIntent(intent, searchFragment)
        setIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null instead of savedInstanceState means no saved fragment state is restored, so
        // the home screen always starts from a fresh stack.
        super.onCreate(null)

        if (VHXApplication.preferences.firstTimeLaunchingApp()) {
            AnalyticsClient.sendEvent(PlatformEventType.INSTALL)
        }

        handleIntent(intent, searchFragment)

        // The view models are scoped to this activity. Browse and library start loading now, and
        // the search model is created so it exists before any fragment asks for it.
        ViewModelProviders.of(this).run {
            get(TvBrowseViewModel::class.java).refresh()
            get(TvLibraryViewModel::class.java).refresh()
            get(TvSearchViewModel::class.java)
        }
    }

    private fun handleIntent(intent: Intent, searchFragment: SearchFragment) {
        DeepLinkHelper.handleIntent(intent, searchFragment, ::onDeepLink)
    }

    private fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    /**
     * The fetched video is only used to confirm the request succeeds; navigation uses the id. On
     * error the dialog closes, the message is logged and nothing navigates.
     */
    private fun fetchAndOpenVideo(videoId: Long, contextParent: ContextParent?) {
        BrandInteractor.siteApiClient.video(videoId).get()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    dismissLoadingDialog()
                    clearNavigationStack {
                        navigateTo(NavigationTarget.Video(videoId, contextParent))
                    }
                },
                {
                    dismissLoadingDialog()
                    debugLog("API Error: ${it.message}")
                }
            )
            .addToContainer(compositeDisposable)
    }

    private fun fetchAndOpenLiveEvent(liveEventId: Long) {
        // REMOTE asks for the live event from the server rather than from any locally held copy.
        BrandInteractor.siteApiClient.liveEvent(liveEventId).get(
            VimeoOTTApiClient.FetchPriorityStrategy.REMOTE
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // When the live event has no latestVideo, nothing navigates.
                    dismissLoadingDialog()
                    it?.latestVideo?.let { video ->
                        clearNavigationStack {
                            navigateTo(NavigationTarget.LiveVideo(video))
                        }
                    }
                },
                {
                    dismissLoadingDialog()
                    debugLog("API Error: ${it.message}")
                }
            )
            .addToContainer(compositeDisposable)
    }

    private fun fetchAndOpenCollection(
        collectionId: Long,
        contextParent: ContextParent?
    ) {
        BrandInteractor.siteApiClient.collection(collectionId).get()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    dismissLoadingDialog()
                    clearNavigationStack {
                        navigateTo(NavigationTarget.Collection(contextParent, collectionId))
                    }
                },
                {
                    dismissLoadingDialog()
                    debugLog("API Error: ${it.message}")
                }
            )
            .addToContainer(compositeDisposable)
    }

    private fun fetchAndOpenCollectionAndVideo(
        collectionId: Long,
        videoId: Long,
        contextParent: ContextParent?
    ) {
        // Only the collection is fetched here; the video id goes to the navigation target
        // unchecked.
        BrandInteractor.siteApiClient.collection(collectionId).get()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    dismissLoadingDialog()
                    clearNavigationStack {
                        navigateTo(
                            NavigationTarget.CollectionVideo(
                                collectionId,
                                videoId,
                                contextParent
                            )
                        )
                    }
                },
                {
                    dismissLoadingDialog()
                    debugLog("API Error: ${it.message}")
                }
            )
            .addToContainer(compositeDisposable)
    }

    /**
     * Every pop is delayed from the moment of this call, not chained. Index 0 pops at once,
     * indexes within delays use that entry, and the rest use 0. endAction waits for the sum of
     * delays. Example: 3 back-stack entries and one playback plus one collection-details fragment
     * give delays [250, 250]. The pops run at 0, 250 and 0 ms, and endAction runs at 500 ms.
     */
    private fun clearNavigationStack(endAction: () -> Unit = {}) {
        val backStackCount = supportFragmentManager.backStackEntryCount
        val stackStopFragments =
            supportFragmentManager.fragments.filter {
                it is TvPlaybackFragment || it is CollectionDetailsFragment
            }

        val delays = stackStopFragments.asReversed().map {
            when (it) {
                is TvPlaybackFragment, is CollectionDetailsFragment -> 250L
                else -> 0L
            }
        }

        for (i in 0 until backStackCount) {
            val currentDelay = when (i) {
                0 -> 0L
                in 0..delays.lastIndex -> delays[i]
                else -> 0L
            }

            popBackStackHandler.postDelayed({
                supportFragmentManager.popBackStackAllowingStateLoss()
            }, currentDelay)
        }

        popBackStackHandler.postDelayed({
            endAction()
        }, delays.sum())
    }

    /**
     * Skips gate fragments that are already being removed, so prepareAndRun does not pop twice for
     * one gate.
     */
    private fun findSubscriptionFragment() = supportFragmentManager.fragments.filterIsInstance<GateFragment>().firstOrNull { !it.isRemoving }

    private fun showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.show(this)
        }
    }

    override fun onResumeFragments() {
        super.onResumeFragments()

        // Move focus to the top visible fragment when none of its views holds focus.
        var fragmentToFocus = supportFragmentManager.fragments.lastOrNull { !it.isHidden }
        fragmentToFocus?.let {
            // Runs only when the top visible fragment holds no focus. Other fragments lose their
            // focus first, so the focus request is not kept by a hidden view.
            if (it.view?.findFocus() == null) {
                val fragmentsToUnfocus = supportFragmentManager.fragments.filter { fragment -> fragment != it }
                for (f in fragmentsToUnfocus) {
                    f.view?.findFocus()?.clearFocus()
                }
                it.view?.requestFocus()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The billing model is told about the resume first, before the observers and the
        // permission refresh are set up.
        billingViewModel.onResume(this)
        // One observer instance, so a resume does not add it again.
        RestClient.invalidRefreshTokenLiveData.observe(this, invalidRefreshTokenObserver)

        // User permissions are refreshed and then the site configuration. Both results and errors
        // are ignored, and onStop cancels the chain if it is still running.
        AccessApiClient.updateUserPermissions()
            .flatMap { AccessApiClient.updateSiteConfig() }
            .subscribe { _, _ -> }
            .addTo(compositeDisposable)
    }

    private fun onResumeForcedSignOutCheck(value: String?) {
        // Any stored token whose refresh token differs from this literal returns at once,
        // including a null token. Only a match shows the forced sign-out dialog, which signs out
        // from its callback.
        val oauthToken: OAuthToken? = VHXApplication.preferences.getPrivateOAuthToken()
        if (oauthToken?.refreshToken != "invalid_token") {
            return
        }

        showForcedSignOutError(this) {
            signOut()
        }
    }

    override fun onStop() {
        super.onStop()
        compositeDisposable.clear()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        billingViewModel.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Back first opens the side menu when the home fragment has hidden its headers, and
        // consumes the press.
        var currentFragment = supportFragmentManager.fragments.last()
        // Intercept back button press to return to nav headers (side menu)
        if (currentFragment is TvHomeFragment && !currentFragment.isShowingHeaders) {
            currentFragment.startHeadersTransition(true)
            return
        }

        // A library fragment in the home's child fragments is told it is being returned from
        // before the normal back handling runs.
        homeFragment?.childFragmentManager?.fragments?.last().let {
            when (it) {
                is TvLibraryFragment -> {
                    it.onReturn()
                }
            }
        }

        super.onBackPressed()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Search and purchase fragments get the key first, and super handles it if they don't. If
        // neither handles it, false is returned. Every other fragment goes straight to super.
        when (val currentFragment = topFragment()) {
            is TvSearchFragment -> {
                val handled = currentFragment.onKeyDown(keyCode, event) == true
                if (handled || super.onKeyDown(keyCode, event)) {
                    return true
                }
            }
            is TvPurchaseProductFragment -> {
                val handled = currentFragment.onKeyDown(keyCode, event)
                if (handled || super.onKeyDown(keyCode, event)) {
                    return true
                }
            }
            else -> return super.onKeyDown(keyCode, event)
        }
        return false
    }

    override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        // Motion events reach only a visible playback fragment. With none, false is returned
        // without calling super.
        val playerFragment = supportFragmentManager.fragments.lastOrNull { it is TvPlaybackFragment && !it.isHidden } as? TvPlaybackFragment
        return playerFragment?.let {
            it.onGenericMotionEvent(event)
        } ?: false
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        val playerFragment = supportFragmentManager.fragments.lastOrNull { it is TvPlaybackFragment && !it.isHidden } as? TvPlaybackFragment
        // The elvis binds tighter than the or, so super.dispatchKeyEvent runs only when no visible
        // player exists or the player leaves the event unconsumed.
        return playerFragment?.dispatchKeyEvent(event) ?: false || super.dispatchKeyEvent(event)
    }

    private fun topFragment(): Fragment? {
        // Prefers the last child of the last fragment, so a tab's inner fragment inside the home
        // fragment counts as the top.
        return supportFragmentManager.fragments.lastOrNull()?.let { frag ->
            frag.childFragmentManager.fragments.lastOrNull() ?: frag
        }
    }

    private fun dismissSplashScreen(duration: Long = SPLASH_FADE_DURATION) {
        findViewById<View?>(R.id.splashscreen)?.let {
            // After the fade, the view is removed from its parent. Later onStart calls then find
            // no splash view and skip the animation.
            if (it.visibility != View.VISIBLE) return

            it.animate().apply {
                alpha(0f)
                setDuration(duration)
                // With the defaults the splash stays for 3000 ms and then fades over 400 ms.
                setStartDelay(SPLASH_SCREEN_DURATION)
                withEndAction {
                    (it.parent as? ViewGroup)?.removeView(it)
                }
            }
        }
    }

    /**
     * Uses the NavigationController default so this class does not change how targets resolve.
     */
    override fun navigateTo(target: NavigationTarget) = super<NavigationController>.navigateTo(target)

    override fun navigateToAsyncIntent(asyncIntent: Single<Intent>) {
        // startActivity runs inside map, so its failures reach the same error handler as failures
        // of the intent itself.
        asyncIntent
            .map { startActivity(it) }
            .onErrorResumeNext { throwable ->
                when (throwable) {
                    is ExtraFileController.ExtraFileAccessDeniedException -> GateAction.Factory(BrandInteractor.siteApiClient)
                        .from(throwable.accessDenied)
                        .map {
                            GateActionRouter(throwable.screen).getTargetFor(it)
                        }
                        .map {
                            navigateTo(it)
                        }
                    is ActivityNotFoundException -> {
                        VHXApplication.showToast(R.string.general_actions_download_not_supported_error)
                        Single.just(Unit)
                    }
                    else -> {
                        // Other errors are logged to analytics when the network is up, and shown
                        // as a connection toast when it is not. Each error branch ends in a Unit
                        // result, so the stream completes normally.
                        if (ConnectivityHelper.hasNetworkAccess) {
                            AnalyticsClient.logException(throwable)
                        } else {
                            VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                        }
                        Single.just(Unit)
                    }
                }
            }
            .subscribe()
            .addTo(compositeDisposable)
    }

    /**
     * Gate and step fragments use their stack tags. Others get class name plus hash code, which
     * keeps the tags of separate instances distinct.
     */
    private fun getFragmentTag(fragment: Fragment): String = when (fragment) {
        is GateFragment -> fragment.stackTag
        is StepFragment -> fragment.stackTag
        else -> "${fragment.javaClass.name}_${fragment.hashCode()}"
    }

    private fun isProductDetailsFragment(fragment: Fragment) = when {
        fragment is TvItemDetailsFragment -> fragment.arguments?.let {
            // A details fragment counts as a product only when its item bundle holds an OTTProduct
            // or a PurchasedProduct.
            FragmentBundleHelper.isItemType(it, "TvItemDetailsFragment.Item", OTTProduct::class, PurchasedProduct::class)
        } ?: false
        else -> false
    }

    override fun navigateToFragment(
        destination: Fragment,
        fragmentTag: String?,
        overrideAnimations: IntArray?
    ) {
        val tag = fragmentTag ?: getFragmentTag(destination)

        // At most one product-details page is kept. If the newest one has the same tag as the
        // requested fragmentTag, the stack pops back to it and no new fragment is added. Otherwise
        // it is popped together with everything above it before the new one is added.
        if (isProductDetailsFragment(destination)) {
            val existingDetailsFragment = supportFragmentManager.fragments.lastOrNull {
                isProductDetailsFragment(it)
            }
            existingDetailsFragment?.run {
                if (this.tag == fragmentTag) {
                    supportFragmentManager.popBackStack(this.tag, 0)
                    return
                } else {
                    supportFragmentManager.popBackStack(this.tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }
        }

        // No transaction is begun while finishing, though the product pops above may already have
        // run.
        if (isFinishing) return
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(
                NAV_ANIMATIONS[0],
                NAV_ANIMATIONS[1],
                NAV_ANIMATIONS[2],
                NAV_ANIMATIONS[3]
            )

            // The condition depends only on the destination: a product-details destination hides
            // nothing, and any other destination hides every visible fragment.
            supportFragmentManager.fragments.filter {
                !it.isHidden && !isProductDetailsFragment(destination)
            }.forEach {
                hide(it)
            }

            // Gate fragments go into their own container, and all other destinations go into the
            // main content container.
            val container = when (destination) {
                is GateFragment -> R.id.gate_container
                else -> com.usratv.R.id.container
            }

            val frag = supportFragmentManager.findFragmentByTag(tag)
            if (frag != null) {
                if (show(frag) == null) {
                    add(container, destination, tag)
                }
            } else {
                add(container, destination, tag)
            }
            // The back-stack name equals the fragment tag, which is what the popBackStack calls
            // above match against.
            addToBackStack(tag)
            // Reordering lets the hide, show and add operations be optimized together within this
            // transaction.
            setReorderingAllowed(true)
            commit()
        }
    }

    override fun showDialog(dialog: DialogFragment) {
        // The dialog's class name serves as its tag.
        dialog.show(supportFragmentManager, dialog.javaClass.name)
    }

    fun navigateToTab(tabId: Long): Boolean {
        // True only when the home fragment exists and setSelectedTab returns something other than
        // -1.
        return (homeFragment?.setSelectedTab(tabId) ?: -1) != -1
    }
}
