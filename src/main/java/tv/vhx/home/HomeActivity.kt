/*
 * Runs the main screen. It holds four tab fragments and stacks detail, gate, splash and
 * metadata-search fragments above them in separate containers, all on one support FragmentManager
 * back stack. Navigation arrives from the tab bar (navigateToTab), from deep links (onDeepLink,
 * then prepareDeepLink and clearNavigationStack) and from the NavigationController overrides.
 * navigateToFragment decides whether an existing screen is reused, and otherwise navigateTo
 * commits the transaction. The visible screen is the fragment whose tag equals the top back stack
 * entry's name, or else the tab fragment named by visibleTabFragmentTag. Rx work goes into
 * compositeDisposable, which is cleared in onStop, and authentication observers are collected in
 * onResume and dropped in onPause.
 */
package tv.vhx.home

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VimeoOttPlayerActivity
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.legacy.LegacyDatabaseMigration
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.billing.BillingViewModel
import tv.vhx.browse.BrowseFragment
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.PurchasesController
import tv.vhx.controllers.UserController
import tv.vhx.controllers.access.GateAction
import tv.vhx.dialog.LoadingDialog
import tv.vhx.dialog.showManageDevicesDialog
import tv.vhx.dialog.showSessionEndedDialog
import tv.vhx.dialog.showSubscriptionExpiredMessage
import tv.vhx.extension.addToContainer
import tv.vhx.extension.applyTheme
import tv.vhx.extension.debugLog
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.extension.setPadding
import tv.vhx.extension.stackTag
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.lists.ListsFragment
import tv.vhx.lists.ListsPagerAdapter
import tv.vhx.navigation.NavigationAnimation
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.profile.ProfileFragment
import tv.vhx.routing.GateActionRouter
import tv.vhx.search.SearchFragment
import tv.vhx.tv.home.OttDialog
import tv.vhx.tvod.TvodDetailsFragment
import tv.vhx.ui.SplashScreenFragment
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.LaunchAnimation
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.SsoManager
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.access.SubscriptionStatus
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.Branded
import tv.vhx.util.DeepLinkHelper
import tv.vhx.util.Device
import tv.vhx.util.download.ConnectivityHelper
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.manager.offlineContentApi
import tv.vhx.video.VideoDetailsFragment
import tv.vhx.video.metadata.MetadataSearchFragment

/**
 * The main activity of the application.
 * Holds the tab bar and coordinates navigation between fragments.
 */
class HomeActivity : VimeoOttPlayerActivity(), NavigationController {

    /**
     * Collects subscriptions from onCreate, onResume, navigation and the fragment result listener.
     * onStop calls clear rather than dispose, so the same container keeps accepting subscriptions
     * after the activity is started again.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Assigned once in setUpTabBar and kept outside compositeDisposable, so that clearing the
     * container in onStop does not stop tab badge updates.
     */
    private var badgeDisposable: Disposable? = null
    /**
     * Carries the delayed pops and the end action posted by clearNavigationStack.
     * onSaveInstanceState removes every pending callback on it, so a deep link's final navigation
     * is dropped if state is saved before it runs.
     */
    private val popBackStackHandler = Handler(Looper.getMainLooper())

    /**
     * The tab fragments are created once per activity instance. navigateToTab adds one of them
     * only when no fragment tagged with the tab's name exists, so after recreation the restored
     * fragments are used instead.
     */
    private val browseFragment: BrowseFragment = BrowseFragment()
    private val searchFragment: SearchFragment = SearchFragment.newInstance()
    private val listsFragment: ListsFragment = ListsFragment()
    private val profileFragment: ProfileFragment = ProfileFragment()

    /**
     * Refers to an object declaration rather than a new instance. This activity forwards onResume,
     * onActivityResult and onDestroy to it and asks it to refresh receipt data before each
     * navigation.
     */
    private val billingViewModel: BillingViewModel = BillingViewModel

    /**
     * Wall-clock time of the last navigateTo commit. onBackPressed ignores presses within
     * BACK_DISABLED_DURATION of it; for example, a press 300 ms after a detail screen opens does
     * nothing, and one at 600 ms is handled.
     */
    private var lastFragmentCommit: Long = 0
    /**
     * Non-null only while a loading dialog is showing. showLoadingDialog checks it so deep links
     * arriving close together do not stack dialogs, and dismissLoadingDialog resets it.
     */
    private var loadingDialog: LoadingDialog? = null
    private var gateFragmentLaunchAnimation: LaunchAnimation? = null
    /**
     * Set and cleared by the video details screen through the two methods below. It is invoked
     * when the concurrent viewing dialog reports "action_try_again" or after other devices' tokens
     * have been revoked.
     */
    private var onTryPlayAgainListener: VideoDetailsFragment.OnTryAgainListener? = null
    /**
     * Kept after it is shown so that the "manage_devices_cancel" result can show the same dialog
     * again. It is set to null on cancel, on try again and after a successful revoke.
     */
    private var concurrentViewingDialog: OttDialog? = null

    /**
     * Cached login state. onSignInCompleted reads the old value to detect a change from signed out
     * to signed in before overwriting it.
     */
    private var isAuthenticated = false
    /**
     * A set, so a fragment registered both by navigateTo and again by the onResume scan is held
     * only once.
     */
    private val authenticationObservers = mutableSetOf<AuthenticationObserver>()

    private var visibleTabFragmentTag: String? = null
    /**
     * Looked up on every access rather than stored, so it is null whenever the tab bar container
     * holds no HomeTabBarFragment.
     */
    private val homeTabBarFragment: HomeTabBarFragment?
        get() = supportFragmentManager.findFragmentById(R.id.home_tab_bar) as? HomeTabBarFragment

    /**
     * Resolved through the stored tag each time, so it also finds tab fragments restored after
     * recreation. It is null until the first tab commit runs, or when the tagged fragment is not a
     * BaseFragment.
     */
    private val visibleTabFragment: BaseFragment?
        get() = supportFragmentManager.findFragmentByTag(visibleTabFragmentTag) as? BaseFragment

    /**
     * Ignores the posted value and checks the stored token's refresh token instead. Only on a
     * match is the session-ended dialog shown: one callback goes through signOut, which handles
     * SSO, and the other signs out locally and restarts the app.
     */
    private val invalidRefreshTokenObserver = Observer<String> {
        val token = VHXApplication.preferences.privateOAuthToken
        if (token?.refreshToken == "invalid_token") {
            showSessionEndedDialog(this, { signOut() }, {
                VHXApplication.signOut()
                VHXApplication.restart(this)
            })
        }
    }

    /**
     * True only for a user who is not logged in, has not enabled browsing yet, and whose brand
     * does not disable the gate. Once browsing is enabled, for instance by leaving the gate with
     * back, it stays false on later launches.
     */
    private val shouldShowWelcomeGate: Boolean
        get() = !VHXApplication.preferences.isBrowsingEnabled && !VHXApplication.preferences.isLoggedIn && !Branded.disableWelcomeGate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        applyTheme()
        setContentView(R.layout.activity_home)

        // With edge-to-edge drawing the window no longer pads content, so the listener below pads
        // the container: top by the system bars inset and bottom by the navigation bar inset.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(com.usratv.R.id.container)) { v: View, insets: WindowInsetsCompat ->
            val top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            v.setPadding(top = top, bottom = bottom)
            // Returns the insets with the bottom reduced by the padding just applied, so that
            // views inside the container do not add the navigation bar space a second time.
            insets.inset(0, 0, 0, bottom)
        }

        // The welcome gate is added before the splash screen, so the splash sits above it on the
        // back stack and popping it reveals the gate. A recreated activity has them back from its
        // saved state, if they were still there.
        if (savedInstanceState == null && shouldShowWelcomeGate) {
            showWelcomeGate()
        }

        // Only on a fresh start. A recreated activity gets the splash back from saved state if it
        // was still on the back stack, and onResume then schedules its removal.
        if (savedInstanceState == null) showSplashScreen()

        // update cached authenticate state
        isAuthenticated = VHXApplication.preferences.isLoggedIn

        // The launch intent is handled on every onCreate; intents for an existing instance come
        // through onNewIntent instead.
        handleIntent(intent, searchFragment)

        // Restored before setUpTabBar, because the initial tab selection there can lead to
        // navigateToTab, which reads this tag to find the fragment to hide.
        visibleTabFragmentTag = savedInstanceState?.getString(VISIBLE_TAB_FRAGMENT_TAG)
        setUpTabBar(savedInstanceState)

        // Refresh errors are only logged, and the refreshed list is not used here.
        UserController.withMyListManager { myListManager ->
            myListManager.refresh()
                .subscribe({}, {
                    debugLog(myListManager, "[ERROR] Fetching my list: ${it.message}")
                })
                .addToContainer(compositeDisposable)
        }

        // Immediately allow access for branded apps that hide the welcome gate
        if (Branded.disableWelcomeGate) {
            VHXApplication.preferences.isBrowsingEnabled = true
        }

        // Registered with this activity as lifecycle owner, so results are delivered only while it
        // is at least started, and the listener is removed when it is destroyed.
        setFragmentResultListeners()

        // Called after the browsing flag is set above, so brands that disable the welcome gate
        // never register the listener.
        setupBackStackChangeListener()
    }

    private fun setupBackStackChangeListener() {
        // while browsing is disabled, wait for a back stack change after which browsing is enabled or the user is
        // logged in, then stop listening and refresh the notification banner.
        if (!VHXApplication.preferences.isBrowsingEnabled) {
            // An object expression is used rather than a lambda, because the listener must remove
            // itself through this, the same instance that was added.
            val listener = object : FragmentManager.OnBackStackChangedListener {
                override fun onBackStackChanged() {
                    if (VHXApplication.preferences.isBrowsingEnabled || VHXApplication.preferences.isLoggedIn) {
                        supportFragmentManager.removeOnBackStackChangedListener(this)
                        browseFragment.refreshNotificationBanner()
                    }
                }
            }
            supportFragmentManager.addOnBackStackChangedListener(listener)
        }
    }

    override fun onStart() {
        super.onStart()

        // init the Branch tool to facilitate incoming deep links
        if (Branded.branchKey != null) {
            // Runs on every onStart while a branch key is configured. Links resolved by Branch
            // enter the same onDeepLink path as intent links.
            DeepLinkHelper.initBranch(this, ::onDeepLink)
        }
    }

    override fun onResume() {
        super.onResume()
        billingViewModel.onResume(this)
        // The splash delay is counted from resume rather than from creation, and a splash restored
        // by recreation is removed the same way.
        hideSplashScreenIfVisible()

        // migrate legacy database data if needed
        LegacyDatabaseMigration.migrate { }

        // onPause empties the set, so it is rebuilt from the attached fragments on every resume.
        registerAuthenticationObservers()
        // Download manager toasts are allowed only between onResume and onPause.
        DLManager.toastAllowed = true

        // Site config is fetched only after the permission update succeeds. The two-argument
        // subscribe receives both results and errors and ignores both, so a failure leaves the
        // cached values as they were.
        AccessApiClient.updateUserPermissions()
            .flatMap {
                AccessApiClient.updateSiteConfig()
            }
            .subscribe { _, _ -> }
            .addTo(compositeDisposable)

        // Called on each resume with the same observer and owner; LiveData ignores repeat
        // registrations of that pair, so the observer stays attached once.
        RestClient.invalidRefreshTokenLiveData.observe(this, invalidRefreshTokenObserver)
    }

    override fun onPause() {
        super.onPause()
        unregisterAuthenticationObservers()
        DLManager.toastAllowed = false
    }

    override fun onStop() {
        // Cancels every pending request and subscription, including the my-list subscription from
        // onCreate. The badge subscription lasts until onDestroy.
        compositeDisposable.clear()
        super.onStop()
    }

    override fun onDestroy() {
        badgeDisposable?.dispose()
        billingViewModel.onDestroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Cancels clearNavigationStack's pending pops and end action so none of them runs against
        // a saved state.
        popBackStackHandler.removeCallbacksAndMessages(null)
        outState.putString(VISIBLE_TAB_FRAGMENT_TAG, visibleTabFragmentTag)
        // Stores the selected tab's enum name. setUpTabBar maps it back with findByName and falls
        // back to BROWSE.
        outState.putString(CURRENT_TAB_TAG, homeTabBarFragment?.selectedTabItem?.name)
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Deep links delivered to a running instance take the same path as the launch intent.
        // setIntent then makes later getIntent calls return the new intent.
        handleIntent(intent, searchFragment)
        setIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // SsoManager receives a block that signs out locally and restarts the app; which request
        // codes it acts on is decided inside SsoManager.
        SsoManager.onActivityResult(requestCode) {
            VHXApplication.signOut()
            VHXApplication.restart(this)
        }

        billingViewModel.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Synchronized on the activity. The target is looked up by the tab's enum name, which is also
     * the tag used when it was added. Reselecting the visible tab resets that tab's nested stack.
     * Switching tabs hides the current tab fragment and then shows the target, or adds it if it is
     * missing.
     */
    @Synchronized
    fun navigateToTab(homeTabBarItem: HomeTabBarItem) {
        val targetFragment = supportFragmentManager.findFragmentByTag(homeTabBarItem.name) as? BaseFragment
        val visibleFragment = visibleTabFragment

        // show the fragment with the given HomeTabBarItem, or add the correct implementation and hide the visible one
        supportFragmentManager.beginTransaction().apply {
            // On the first selection there is nothing to hide, so the target is only shown or
            // added.
            if (visibleFragment == null) {
                // nothing is visible yet
            } else if (targetFragment == visibleFragment) {
                // check if we should pop the nested navigation for this fragment
                val nestedFragmentManager = visibleFragment.childFragmentManager
                // Skipped once state is saved, because a non-state-loss popBackStack would throw
                // then. Popping the first entry's name inclusively clears the whole nested stack:
                // with entries A, B and C, all three go and the tab's root shows again.
                if (!nestedFragmentManager.isStateSaved && nestedFragmentManager.backStackEntryCount > 0) {
                    nestedFragmentManager.popBackStack(
                        nestedFragmentManager.getBackStackEntryAt(0).name,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE
                    )
                }
                // Returns from navigateToTab itself, so the transaction begun above is dropped
                // without a commit and the visible tag does not change.
                return
            } else {
                hide(visibleFragment)
            }

            setCustomAnimations(R.anim.fast_entrance, R.anim.slow_fade_out)
            setReorderingAllowed(true)

            // A fragment restored by tag is shown again. Otherwise the activity's own instance is
            // added, tagged with the tab name so later lookups find it.
            targetFragment?.let { show(it) } ?: run {
                // add the target fragment in again
                val newTarget: BaseFragment = when (homeTabBarItem) {
                    HomeTabBarItem.BROWSE -> browseFragment
                    HomeTabBarItem.SEARCH -> searchFragment
                    HomeTabBarItem.LISTS -> listsFragment
                    HomeTabBarItem.PROFILE -> profileFragment
                }
                add(R.id.tab_content_container, newTarget, homeTabBarItem.name)
            }

            // The tag changes only when the transaction executes, so visibleTabFragment keeps
            // returning the old tab until then.
            runOnCommit {
                visibleTabFragmentTag = homeTabBarItem.name
            }

            commitAllowingStateLoss()
        }
    }

    fun selectTab(homeTabBarItem: HomeTabBarItem) {
        // Goes through the tab bar so its selection state updates too; navigation then depends on
        // the tab bar calling the listener installed in setUpTabBar.
        homeTabBarFragment?.selectTabItem(homeTabBarItem)
    }

    // retries playing a video from the VideoDetailsFragment when requested from the concurrent viewing dialog
    fun setOnTryAgainListener(onTryAgainListener: VideoDetailsFragment.OnTryAgainListener) {
        onTryPlayAgainListener = onTryAgainListener
    }

    fun removeOnTryAgainListener() {
        onTryPlayAgainListener = null
    }

    fun signOut() {
        if (VHXApplication.preferences.ssoEnabled)
            // When SSO is enabled and no sign-out intent is available, nothing happens. A returned
            // intent's result is handled in onActivityResult through SsoManager.
            SsoManager.signOutIntent(this)?.let { startActivityForResult(it, SsoManager.SIGN_OUT_REQUEST_CODE) }
        else {
            // reset VHXPreferences and restart the app
            VHXApplication.signOut()
            VHXApplication.restart(this)
        }
    }

    /**
     * The local video player is removed unless a video details screen exists and is the visible
     * fragment, so a details screen on screen keeps its player when the cast session ends.
     */
    override fun onSessionEnding() {
        findFragment<VideoDetailsFragment>(supportFragmentManager)?.let {
            if (!isFragmentVisible(it)) {
                VHXApplication.player.removeVideoPlayer()
            }
        } ?: VHXApplication.player.removeVideoPlayer()
        super.onSessionEnding()
    }

    private fun showLoadingDialog() {
        if (loadingDialog == null) {
            // Set only when no dialog is tracked, so repeated calls do not open a second dialog.
            loadingDialog = LoadingDialog.show(this)
        }
    }

    private fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    /**
     * Enables browsing so the welcome gate is not shown again, pops the back stack once if a gate
     * fragment is attached, shows the loading dialog, and clears the navigation stack. The block
     * runs after the last delayed pop, and each open function first dismisses the loading dialog.
     */
    private fun prepareDeepLink(block: () -> Unit) {
        VHXApplication.preferences.isBrowsingEnabled = true
        findSubscriptionFragment()?.let {
            if (it.isAdded) {
                supportFragmentManager.popBackStackAllowingStateLoss()
            }
        }
        showLoadingDialog()
        clearNavigationStack {
            block()
        }
    }

    /**
     * Cases are checked in order, so a live event is opened only when both collection and video
     * ids are null. For example, collectionId 5, videoId null and liveEventId 9 opens collection 5
     * alone. Returns false when no id is present.
     */
    private fun onDeepLink(collectionId: Long?, videoId: Long?, liveEventId: Long?, contextParent: ContextParent? = null): Boolean {
        when {
            collectionId != null && videoId != null -> {
                prepareDeepLink { openCollectionAndVideo(collectionId, videoId) }
            }
            collectionId != null -> {
                prepareDeepLink { openCollection(collectionId) }
            }
            videoId != null -> {
                prepareDeepLink { openVideo(videoId, contextParent) }
            }
            liveEventId != null -> {
                prepareDeepLink { openLiveEvent(liveEventId) }
            }
            else -> return false
        }

        return true
    }

    private fun openVideo(videoId: Long, contextParent: ContextParent?) {
        dismissLoadingDialog()
        // The id string is passed as the tag, but navigateTo replaces the tag of every
        // VideoDetailsFragment with its class name.
        navigateToFragment(VideoDetailsFragment.newInstance(videoId, contextParent), videoId.toString())
    }

    private fun openCollection(collectionId: Long) {
        dismissLoadingDialog()
        // The collection id string becomes both the fragment tag and the back stack entry name.
        navigateToFragment(CollectionDetailsFragment.newInstance(collectionId), collectionId.toString())
    }

    private fun openCollectionAndVideo(collectionId: Long, videoId: Long) {
        dismissLoadingDialog()
        // Opens the collection screen with the video id in its arguments; the video is not pushed
        // as a separate screen here.
        navigateToFragment(CollectionDetailsFragment.newInstance(collectionId, videoId), collectionId.toString())
    }

    private fun openLiveEvent(liveEventId: Long) {
        dismissLoadingDialog()
        // No tag is given; as for every video details screen, navigateTo tags it with the class
        // name.
        navigateToFragment(VideoDetailsFragment.newInstanceForLiveEvent(liveEventId, null))
    }

    /**
     * The stack tag is used for both the fragment tag and the back stack name, so
     * getVisibleFragment can resolve this gate from the top entry.
     */
    private fun showWelcomeGate() {
        val fragment = RoadblockGateFragment()
        supportFragmentManager.beginTransaction().apply {
            LaunchAnimation.FADE.applyToTransaction(this)
            add(R.id.gate_container, fragment, fragment.stackTag)
            addToBackStack(fragment.stackTag)
            setReorderingAllowed(true)
            commitAllowingStateLoss()
        }
    }

    private fun showSplashScreen() {
        val fragment = SplashScreenFragment()
        supportFragmentManager.beginTransaction().apply {
            LaunchAnimation.FADE.applyToTransaction(this)
            // The fixed tag lets hideSplashScreenIfVisible find the splash and pop it by back
            // stack name.
            add(R.id.gate_container, fragment, SPLASH_SCREEN_TAG)
            addToBackStack(SPLASH_SCREEN_TAG)
            setReorderingAllowed(true)
            commitAllowingStateLoss()
        }
    }

    private fun hideSplashScreenIfVisible() {
        // Nothing is scheduled when no splash exists. Each resume while it is still present
        // schedules another pop, and popping a name that is already gone does nothing.
        supportFragmentManager.findFragmentByTag(SPLASH_SCREEN_TAG) ?: return

        VHXApplication.uiHandler.postDelayed({
            try {
                // Skipped when state is saved. If the user leaves within the delay, the splash
                // stays until the next resume schedules another pop. The inclusive pop removes the
                // splash and anything above it, but leaves the welcome gate below.
                supportFragmentManager.takeUnless { it.isStateSaved }
                    ?.popBackStack(SPLASH_SCREEN_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            } catch (error: Exception) {
                AnalyticsClient.logException(error)
            }
        }, SPLASH_SCREEN_DURATION)
    }

    private fun setUpTabBar(savedInstanceState: Bundle?) {
        homeTabBarFragment?.let { tabBar ->
            tabBar.setOnTabSelectedListener { navigateToTab(it) }

            // A missing or unrecognized saved name falls back to BROWSE.
            val initialTab = savedInstanceState?.getString(CURRENT_TAB_TAG)?.let {
                HomeTabBarItem.findByName(it)
            } ?: HomeTabBarItem.BROWSE

            // Selecting the tab sets its state in the tab bar; the tab content comes from
            // navigateToTab through the listener set just above.
            tabBar.selectTabItem(initialTab)

            // observe changes to whether we should show a badge on one of our tabs
            val tabItem = HomeTabBarItem.LISTS
            // Only the LISTS tab is watched. A null observable means no badge subscription. The
            // error handler is empty, so an error ends updates silently.
            NotificationBadgeManager.getBadgeObservable(tabItem)?.let { badgeSubject ->
                badgeSubject
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = {
                    }, onNext = { shouldShowBadge ->
                        val listsFragment: ListsFragment? = visibleTabFragment as? ListsFragment
                        if (listsFragment?.selectedTab == ListsPagerAdapter.Tab.OFFLINE || !shouldShowBadge) {
                            tabBar.hideNotificationBadge(tabItem)
                        } else {
                            tabBar.showNotificationBadge(tabItem)
                        }
                    }).also { badgeDisposable = it }
            }
        }
    }

    /**
     * Pops every back stack entry through popBackStackHandler and then runs endAction. Each pop
     * gets its own delay counted from now, not from the previous pop. Example: three entries and
     * two detail fragments give delays 250 and 250, so pops run at 0, 250 and 0 ms, and endAction
     * runs at 500 ms.
     */
    private fun clearNavigationStack(endAction: () -> Unit = { }) {
        // Pop remaining backstack entries
        supportFragmentManager.executePendingTransactions()
        val backStackCount = supportFragmentManager.backStackEntryCount

        // Animated detail fragments use a longer delay.
        // First transition should always have 0 delay.
        val delays = supportFragmentManager.fragments
            .filter { it is VideoDetailsFragment || it is CollectionDetailsFragment }
            .reversed()
            .map {
                when (it) {
                    is VideoDetailsFragment,
                    is CollectionDetailsFragment,
                    -> 250L
                    else -> {
                        0L
                    }
                }
            }

        // Index 0 always pops at once. An index beyond the delay list also uses 0.
        for (i in 0 until backStackCount) {
            val delay = when (i) {
                0 -> 0L
                in 0..delays.lastIndex -> delays[i]
                else -> 0L
            }
            popBackStackHandler.postDelayed({
                supportFragmentManager.popBackStackAllowingStateLoss()
            }, delay)
        }
        // With no detail fragments the sum is 0. endAction still runs after the zero-delay pops,
        // because the handler runs messages due at the same time in posting order.
        popBackStackHandler.postDelayed({
            endAction()
        }, delays.sum())
    }

    private fun handleIntent(intent: Intent, searchFragment: SearchFragment) {
        // Hands onDeepLink to the helper, which calls it for links found in the intent.
        DeepLinkHelper.handleIntent(intent, searchFragment, ::onDeepLink)
    }

    @Deprecated("Use a Router and a [NavigationController] to launch gates")
    fun launchAccessGate(
        launchAnimation: LaunchAnimation = LaunchAnimation.FADE,
        forFreeContent: Boolean = false
    ) {
        // A logged-in user on a brand with sign-up disabled gets the expired message instead of a
        // gate.
        if (Branded.disableSignUp && VHXApplication.preferences.isLoggedIn) {
            showSubscriptionExpiredMessage(supportFragmentManager)
            return
        }
        gateFragmentLaunchAnimation = launchAnimation
        // Signed out: the auth gate at sign-up for free content, otherwise the roadblock. Logged
        // in without unsent receipt data: the subscription gate. Logged in with receipt data
        // pending: the auth gate at the resume-association step.
        val subscriptionGateFragment = when {
            !VHXApplication.preferences.isLoggedIn -> if (forFreeContent) {
                AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_UP)
            } else {
                RoadblockGateFragment()
            }
            VHXApplication.preferences.unsentReceiptData == null -> SubscriptionGateFragment()
            else -> {
                AuthGateFragment.newInstance(AuthGateFragment.FirstStep.RESUME_ASSOCIATION)
            }
        }
        // navigateToFragment drops the request if a gate is already attached and not being
        // removed.
        navigateToFragment(subscriptionGateFragment, subscriptionGateFragment.stackTag, launchAnimation.animationArray)
    }

    /**
     * Returns the first attached GateFragment of any kind that is not being removed, in the
     * fragment manager's list order.
     */
    private fun findSubscriptionFragment(): GateFragment? {
        return supportFragmentManager.fragments.asSequence()
            .filterIsInstance<GateFragment>()
            .firstOrNull { !it.isRemoving }
    }

    /**
     * Launches the access gate if the user is authenticated and their subscription has expired,
     * or shows the subscription expired message when sign up is disabled.
     *
     * @param launchAnimation the animation used to launch the gate
     */
    fun launchSubscriptionGateIfNeeded(launchAnimation: LaunchAnimation = LaunchAnimation.FADE) {
        // Signed-out users are not checked. If the update fails, the status is null and no gate or
        // message follows.
        if (VHXApplication.preferences.isLoggedIn) {
            AccessApiClient.updateUserPermissions()
                .subscribe { status, _ ->
                    if (status == SubscriptionStatus.EXPIRED) {
                        if (!Branded.disableSignUp) {
                            launchAccessGate(launchAnimation)
                        } else {
                            showSubscriptionExpiredMessage(supportFragmentManager)
                        }
                    }
                }
                .addTo(compositeDisposable)
        }
    }

    /**
     * Compares against the top back stack fragment, or against the visible tab fragment when the
     * stack is empty.
     */
    fun isFragmentVisible(fragment: Fragment) = fragment == getVisibleFragment()

    /**
     * Walks the back stack from the top down. It returns the first entry whose tagged fragment is
     * a BaseFragment other than the given one, skipping entries that resolve to nothing. Example:
     * entries A then B, called with B, returns A. When the entries run out it returns the visible
     * tab fragment.
     */
    fun findFragmentBehind(fragment: Fragment, startIndex: Int = supportFragmentManager.backStackEntryCount - 1): Fragment? {
        if (startIndex >= 0) {
            supportFragmentManager.getBackStackEntryAt(startIndex)?.name?.let { fragmentTag ->
                (supportFragmentManager.findFragmentByTag(fragmentTag) as? BaseFragment)?.let {
                    if (it != fragment) {
                        return it
                    }
                }
            }

            return findFragmentBehind(fragment, startIndex - 1)
        } else {
            return visibleTabFragment
        }
    }

    /**
     * Relies on each back stack entry being named with its fragment's tag, which navigateTo and
     * the gate and splash methods all do.
     */
    private fun getVisibleFragment(): Fragment? {
        val index = supportFragmentManager.backStackEntryCount - 1
        return if (index >= 0) {
            val fragmentTag = supportFragmentManager.getBackStackEntryAt(index)?.name
            supportFragmentManager.findFragmentByTag(fragmentTag)
        } else {
            visibleTabFragment
        }
    }

    /**
     * Order: the debounce check, then the top back stack fragment, then metadata search (which is
     * never on the back stack), then the visible tab. The activity finishes only when the stack is
     * empty, no metadata search is present and the tab does not consume the press.
     */
    override fun onBackPressed() {
        if (System.currentTimeMillis() - lastFragmentCommit < BACK_DISABLED_DURATION) {
            return
        }

        val count = supportFragmentManager.backStackEntryCount
        // Found by class name, the same tag navigateToFragment uses to look for an existing
        // metadata search screen.
        val metadataSearchFragment = supportFragmentManager.findFragmentByTag(MetadataSearchFragment::class.java.name)

        if (count > 0) {
            supportFragmentManager.getBackStackEntryAt(count - 1)?.let { backStackEntry ->
                val fragment = supportFragmentManager.findFragmentByTag(backStackEntry.name)
                // The fragment is unregistered as an observer even when it consumes the press and
                // stays on screen.
                val intercept = (fragment as? BaseFragment)?.onBackPressed() ?: false
                (fragment as? AuthenticationObserver)?.let {
                    unregisterAuthenticationObserver(it)
                }
                if (!intercept) {
                    if (fragment is RoadblockGateFragment) {
                        // Leaving the welcome gate with back enables browsing, so
                        // shouldShowWelcomeGate is false from then on.
                        VHXApplication.preferences.isBrowsingEnabled = true
                    }
                    supportFragmentManager.popBackStackAllowingStateLoss()
                }
            }
        } else if (metadataSearchFragment != null) {
            // Plain commit, unlike other transactions here that allow state loss; only the exit
            // animation is set.
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(0, R.anim.push_down_out, 0, 0)
                .remove(metadataSearchFragment)
                .commit()
        } else {
            if ((getVisibleFragment() as? BaseFragment)?.onBackPressed() != true) {
                finish()
            }
        }
    }

    /**
     * All actions arrive under the "concurrent_view" request key, with the action name stored in
     * the bundle. They cover showing, reshowing and clearing the concurrent viewing dialog,
     * managing devices, and retrying playback through onTryPlayAgainListener.
     */
    private fun setFragmentResultListeners() {
        supportFragmentManager.setFragmentResultListener(
            "concurrent_view", this
        ) { _, bundle ->
            bundle.getString("concurrent_action_key")?.let { action ->
                when (action) {
                    "action_manage_devices" -> showManageDevicesDialog(this)
                    "manage_devices_signed_out" -> {
                        // Revokes the other devices' tokens, then retries playback on success. A
                        // failure is only logged, and the dialog reference is kept.
                        AccessApiClient.revokeOtherDevicesToken()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeBy(
                                onError = {
                                    AnalyticsClient.logException(it)
                                },
                                onSuccess = {
                                    concurrentViewingDialog = null
                                    onTryPlayAgainListener?.onTryPlayAgain()
                                }
                            ).addTo(compositeDisposable)
                    }
                    "manage_devices_cancel" -> {
                        concurrentViewingDialog?.apply {
                            show(supportFragmentManager, stackTag)
                        }
                    }
                    "device_count" -> {
                        // -1 marks a missing count and becomes null; for example, a bundle without
                        // "device_count" gives a dialog with a null count.
                        val count =
                            bundle.getInt("device_count", -1).takeUnless { it == -1 }
                        // Read with the default 0 when the key is absent.
                        val videoId = bundle.getLong("video_id")
                        val isTrailer = bundle.getBoolean("is_trailer")

                        // For trailers, the screen named by "source_tag" and everything above it
                        // are popped before the dialog is shown.
                        if (isTrailer) {
                            bundle.getString("source_tag")?.let {
                                supportFragmentManager.popBackStack(it, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                            }
                        }
                        // The reference is kept so that "manage_devices_cancel" can show this
                        // dialog again.
                        concurrentViewingDialog = OttDialog.newInstanceForConcurrentDialog(count, videoId, isTrailer).also {
                            it.show(supportFragmentManager, it.stackTag)
                        }
                    }
                    "action_cancel" -> {
                        concurrentViewingDialog = null
                    }
                    "action_try_again" -> {
                        concurrentViewingDialog = null
                        onTryPlayAgainListener?.onTryPlayAgain()
                    }
                }
            }
        }
    }

    // Launches the resolved intent; access-denied errors are routed to the matching gate.
    override fun navigateToAsyncIntent(asyncIntent: Single<Intent>) {
        // startActivity runs inside map, so a launch error goes to onErrorResumeNext. Access
        // denied leads to a gate, a missing handler activity shows a toast, other errors are
        // logged when a network is available, and otherwise a connection toast is shown.
        asyncIntent
            .map { intent -> startActivity(intent) }
            .onErrorResumeNext { error ->
                if (error is ExtraFileController.ExtraFileAccessDeniedException) {
                    // The denial is converted into a gate action, and the router picks the target
                    // for the screen that raised it.
                    GateAction.Factory(BrandInteractor.siteApiClient)
                        .from(error.accessDenied)
                        .map { gateAction -> GateActionRouter(error.screen).getTargetFor(gateAction) }
                        .map { target -> navigateTo(target) }
                } else if (error is ActivityNotFoundException) {
                    VHXApplication.showToast(R.string.general_actions_download_not_supported_error)
                    Single.just(Unit)
                } else if (ConnectivityHelper.hasNetworkAccess) {
                    AnalyticsClient.logException(error)
                    Single.just(Unit)
                } else {
                    VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                    Single.just(Unit)
                }
            }
            .subscribe()
            .addTo(compositeDisposable)
    }

    /**
     * Applies reuse rules by destination type before anything is added: only one gate at a time,
     * one video details screen, one metadata search screen, reuse of an existing collection
     * screen, and no duplicate TVOD screens. Offline, only metadata search or an already
     * downloaded video may open.
     */
    override fun navigateToFragment(destination: Fragment, fragmentTag: String?, overrideAnimations: IntArray?) {
        var animations: IntArray? = overrideAnimations

        // A second gate is ignored while one is attached and not being removed.
        if (destination is GateFragment) {
            if (findSubscriptionFragment() != null) {
                // Do not allow launching gates when one is already visible
                return
            }
            // Gates fade in when the caller gives no animations.
            animations = animations ?: NavigationAnimation.Fade.animationResources
        }

        billingViewModel.refreshUnsentReceiptData()

        if (destination is VideoDetailsFragment) {
            // navigateTo tags every video details screen with its class name, so at most one is
            // found. It loads the new arguments in place, and no transaction is made.
            val existingVideoDetails = supportFragmentManager.findFragmentByTag(VideoDetailsFragment::class.java.name)
            if (existingVideoDetails is VideoDetailsFragment) {
                // Reuse the existing video details screen
                destination.arguments?.let {
                    existingVideoDetails.loadVideoFromBundle(it)
                }
                return
            }
        } else if (destination is MetadataSearchFragment) {
            val existing = supportFragmentManager.findFragmentByTag(MetadataSearchFragment::class.java.name)
            if (existing is MetadataSearchFragment) {
                // The existing screen only receives the new arguments; it is neither re-added nor
                // refreshed here.
                destination.arguments?.let {
                    existing.arguments = it
                }
                return
            }
        } else if (destination is CollectionDetailsFragment) {
            with(supportFragmentManager) {

                // Searches from the top for a collection screen that is not a category screen. The
                // topmost match loads the new collection, and the video details entry and
                // everything above it are popped.
                for (i in backStackEntryCount - 1 downTo 0) {
                    findFragmentByTag(getBackStackEntryAt(i).name)?.let { nextFragment ->
                        if (nextFragment is CollectionDetailsFragment && !nextFragment.isCategoryFragment()) {
                            destination.arguments?.let {
                                nextFragment.loadCollection(it)
                            }
                            popBackStack(VideoDetailsFragment::class.java.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                            return
                        }
                    }
                }
                // No reusable collection screen found, pop any video details screens.
                popBackStackImmediate(VideoDetailsFragment::class.java.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        } else if (destination is TvodDetailsFragment) {
            // Uses the last TVOD fragment in the manager's list. With the same tag the stack pops
            // back to it and keeps it; with another tag it is popped along with everything above
            // it.
            supportFragmentManager.fragments.filterIsInstance<TvodDetailsFragment>().let {
                val current = it.lastOrNull()
                // Return to the existing TVOD screen if it has the same tag, otherwise pop it
                if (current != null) {
                    if (current.tag == fragmentTag) {
                        supportFragmentManager.popBackStack(current.tag, 0)
                        return
                    }

                    supportFragmentManager.popBackStack(current.tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }
        }

        // without a network connection, only metadata search and downloaded videos can be opened
        if (destination is MetadataSearchFragment || ConnectivityHelper.hasNetworkAccess) {
            navigateTo(destination, fragmentTag, animations)
        } else {
            if (destination !is VideoDetailsFragment) {
                VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
            } else {
                // Null arguments end the call with no message. A missing id key reads as 0.
                val videoId = destination.arguments?.getLong(VideoDetailsFragment.VIDEO_ID_EXTRA) ?: return

                // Runs on the io scheduler; the screen opens only if that video's download has
                // completed.
                offlineContentApi.hasCompleted(videoId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = { }, onSuccess = { completed ->
                        if (completed) {
                            navigateTo(destination, fragmentTag, animations)
                        } else {
                            VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                        }
                    }).addToContainer(compositeDisposable)
            }
        }
    }

    /**
     * Does nothing once the activity is finishing. The container depends on the destination type,
     * and the transaction also sets animations, records the commit time, registers authentication
     * observers, and hides the screen being covered.
     */
    private fun navigateTo(destination: Fragment, fragmentTag: String? = null, overrideAnimations: IntArray? = null) {
        if (isFinishing) {
            return
        }

        val container = when (destination) {
            is GateFragment -> {
                // The navigation controller checks if any gates are visible before dispatching.
                R.id.gate_container
            }
            is MetadataSearchFragment -> {
                // Metadata palette overlays other navigable fragments
                R.id.metadata_search_container
            }
            else -> {
                // All other fragments stack on top of detail fragments to pop off.
                R.id.details_container
            }
        }

        supportFragmentManager.beginTransaction().apply {
            setReorderingAllowed(true)

            // Any override array needs at least four entries, in the order enter, exit, popEnter,
            // popExit.
            val animations = overrideAnimations ?: DEFAULT_NAV_ANIMATIONS
            setCustomAnimations(animations[0], animations[1], animations[2], animations[3])

            // Recorded before the commit, which starts onBackPressed's debounce window.
            lastFragmentCommit = System.currentTimeMillis()

            (destination as? AuthenticationObserver)?.let { observer ->
                registerAuthenticationObserver(observer)
            }
            var tag = fragmentTag
            if (destination is VideoDetailsFragment) {
                // Every video details screen shares one tag, which makes the single-instance
                // lookup in navigateToFragment work.
                tag = VideoDetailsFragment::class.java.name
            }
            add(container, destination, tag)

            // Metadata search is not added to the back stack; onBackPressed removes it with a
            // separate transaction.
            if (destination !is MetadataSearchFragment) {
                addToBackStack(tag)
            }

            // Evaluated before the commit, so this is the screen about to be covered. A TVOD gate
            // or metadata search leaves it visible underneath.
            getVisibleFragment()?.takeIf {
                destination !is TvodGateFragment && destination !is MetadataSearchFragment
            }?.let {
                hide(it)
            }

            commitAllowingStateLoss()
        }
    }

    override fun showDialog(dialog: DialogFragment) {
        // Tagged with the dialog's class name.
        dialog.show(supportFragmentManager, dialog.javaClass.name)
    }

    /**
     * Collects every attached fragment that observes authentication, plus the lists tab fragment
     * even when it is not attached.
     */
    private fun registerAuthenticationObservers() {
        supportFragmentManager.fragments
            .filterIsInstance(AuthenticationObserver::class.java)
            .let { authenticationObservers.addAll(it) }

        registerAuthenticationObserver(listsFragment)
    }

    private fun registerAuthenticationObserver(authenticationObserver: AuthenticationObserver) {
        authenticationObservers.add(authenticationObserver)
    }

    private fun unregisterAuthenticationObservers() {
        authenticationObservers.clear()
    }

    private fun unregisterAuthenticationObserver(authenticationObserver: AuthenticationObserver) {
        authenticationObservers.remove(authenticationObserver)
    }

    /**
     * Returns the first fragment of type T that is not being removed, in the manager's list order.
     */
    private inline fun <reified T : Fragment> findFragment(fragmentManager: FragmentManager): T? {
        return fragmentManager.fragments.asSequence()
            .filterIsInstance(T::class.java)
            .firstOrNull { !it.isRemoving }
    }

    /**
     * Only on a change from signed out to signed in, and only when the new email differs from the
     * previous one, are downloads and offline content cleared. For example, a previous address a
     * and a new address b clears them.
     */
    fun onSignInCompleted() {
        if (!isAuthenticated) {
            val lastEmail = VHXApplication.preferences.previousEmail
            if (lastEmail != VHXApplication.preferences.userEmail) {
                DLManager.clearDownloads()
                VimeoOTTApiClient.clearOfflineContent()
            }
        }
        isAuthenticated = VHXApplication.preferences.isLoggedIn

        // Posted to the UI handler, so observers are notified after this call returns, with the
        // login state read at that point.
        VHXApplication.uiHandler.post {
            authenticationObservers.forEach {
                it.onAuthenticateStateChanged(isAuthenticated)
            }
        }
    }

    /**
     * Sets up casting only when Play Services reports SUCCESS and the item's action view is a
     * MediaRouteButton. Any exception is logged and not rethrown.
     */
    fun setUpMediaRouteButton(menu: Menu, menuItemId: Int) {
        try {
            val gApi = GoogleApiAvailability.getInstance()
            if (gApi.isGooglePlayServicesAvailable(applicationContext) ==
                ConnectionResult.SUCCESS
            ) {
                // The action view may not be a MediaRouteButton, in which case nothing is set up.
                val menuItem = menu.findItem(menuItemId)
                val actionView = menuItem.actionView as? MediaRouteButton
                actionView?.let {
                    CastButtonFactory.setUpMediaRouteButton(it.context, menu, menuItemId)
                }
            }
        } catch (e: Exception) {
            debugLog(this, "setUpMediaRouteButton()", e)
        }
    }

    /**
     * Replaces the player service's cast playlist contents; nothing happens when no service is
     * returned.
     */
    fun setCastPlaylist(playlist: List<OttVideo>) {
        getPlayerService()?.let {
            it.castPlaylist.clear()
            it.castPlaylist.addAll(playlist)
        }
    }

    /**
     * Returns the action bar height, plus the mini controller's height when its view exists and is
     * visible.
     */
    fun getTabBarHeight(): Int {
        val castMiniController = supportFragmentManager.findFragmentById(R.id.castMiniController)
        return castMiniController?.view?.let {
            if (it.visibility == View.VISIBLE) {
                Device.actionBarHeight + it.height
            } else {
                Device.actionBarHeight
            }
        } ?: Device.actionBarHeight
    }

    private fun fetchPurchases() {
        val purchaseCount = PurchasesController.purchasedTvodsCount()
        PurchasesController.tvodItems()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { }, onSuccess = {
                debugLog(PurchasesController, "Previously purchased TVODs: $purchaseCount")
            })
            .addTo(compositeDisposable)
    }

    /**
     * A cast session start can show the mini controller, so the visible tab recomputes its bottom
     * spacing from getTabBarHeight.
     */
    override fun onSessionStarted() {
        super.onSessionStarted()
        visibleTabFragment?.onTabBarHeightChanged()
    }

    /**
     * The same recomputation applies when the session ends.
     */
    override fun onSessionEnded() {
        super.onSessionEnded()
        visibleTabFragment?.onTabBarHeightChanged()
    }

    companion object {
        const val LAUNCH_VIDEO_EXTRA = "LaunchVideoExtra"
        const val LAUNCH_COLLECTION_EXTRA = "LaunchCollectionExtra"
        const val LAUNCH_LIVE_EVENT_EXTRA = "LaunchLiveEventExtra"
        const val CONTEXT_PARENT_ID_EXTRA = "context_id_extra"
        const val CONTEXT_PARENT_TYPE_EXTRA = "context_type_extra"

        /**
         * Bundle key for the selected tab's enum name.
         */
        private const val CURRENT_TAB_TAG = "CURRENT_TAB_TAG"

        /**
         * Bundle key for the visible tab fragment's tag.
         */
        private const val VISIBLE_TAB_FRAGMENT_TAG = "VISIBLE_FRAGMENT_TAG"
        private const val SPLASH_SCREEN_TAG = "SPLASH_SCREEN_TAG"

        /**
         * Delay in ms between resume and popping the splash; it is a var, so it can be changed at
         * run time.
         */
        var SPLASH_SCREEN_DURATION = 1500L

        /**
         * Window in ms after a navigation commit during which back presses are ignored.
         */
        private const val BACK_DISABLED_DURATION = 500L
        private const val SHOW_PURCHASE_DIALOG_DELAY = 300L

        var DISMISS_SPLASH_DELAY = 400L

        // enter, exit, popEnter and popExit animations
        val DEFAULT_NAV_ANIMATIONS = arrayOf(
            R.anim.push_up_in,
            R.anim.fade_out,
            R.anim.fade_in,
            R.anim.push_down_out,
        ).toIntArray()
    }
}
