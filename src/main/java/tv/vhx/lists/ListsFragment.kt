/*
 * Hosts a swipeable set of list pages (purchases, offline videos, My List) in a ViewPager2 tied to
 * a tab layout in the action bar. On view creation it installs the adapter, wires a tab listener
 * and mediator, observes purchases to add or drop the purchases page, and runs a one-shot Rx query
 * whose result picks the starting page. Foreground, background and tab changes go to the adapter
 * by page index, and the page brought forward sends an analytics screen event. The listener and
 * mediator are kept in fields so that onDestroyView can unhook them.
 */
package tv.vhx.lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.paging.PagedList
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.extension.lazyBind
import tv.vhx.extension.setPadding
import tv.vhx.home.NotificationBadgeManager
import tv.vhx.lists.tvod.PurchaseViewModel
import tv.vhx.permission.PermissionManager
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.Device
import tv.vhx.util.download.ConnectivityHelper

class ListsFragment : BaseFragment(), AuthenticationObserver {

    companion object {
        /**
         * Keeps up to three pages on each side of the current one alive, so switching tabs does
         * not rebuild them.
         */
        private const val OFFSCREEN_PAGE_LIMIT = 3
    }

    /**
     * Disposed in onStop, so a late result of the count query does not move the pager after the
     * fragment stops.
     */
    private var offlineVideosCountDisposable: Disposable? = null

    // Kept so that the tab layout lets go of this view's listener and pager when the view goes.
    private var tabSelectedListener: TabLayout.OnTabSelectedListener? = null
    private var tabLayoutMediator: TabLayoutMediator? = null

    private val viewPager: ViewPager2? by lazyBind(R.id.lists_view_pager)

    /**
     * Backed by the pager's adapter, so it reads null when the pager is absent, and setting it
     * replaces the pager's adapter.
     */
    private var listsPagerAdapter: ListsPagerAdapter?
        get() {
            return viewPager?.adapter as? ListsPagerAdapter
        }
        set(value) {
            viewPager?.adapter = value
        }

    // Forces a one-time selection of the purchases tab when purchases are loaded (if necessary)
    private var selectPurchasedTab: Boolean = true
    private val purchaseViewModel: PurchaseViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Drops the saved child fragment state before super restores it, so the pages are rebuilt
        // by the adapter rather than restored from the bundle.
        savedInstanceState?.remove("android:support:fragments")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflate(inflater, R.layout.fragment_lists, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewPager?.run {
            offscreenPageLimit = OFFSCREEN_PAGE_LIMIT
            // The adapter is set before setupTabLayout, since the mediator's title callback and
            // the tab listener both read it.
            listsPagerAdapter = ListsPagerAdapter(this@ListsFragment)
            setupTabLayout()
            // Turns off the pager's own state saving, in line with the state dropped in onCreate.
            isSaveEnabled = false
        }

        purchaseViewModel.purchases.observe(viewLifecycleOwner, ::onPurchasesLoaded)
        purchaseViewModel.refresh()

        // A failed count becomes 0, so an error falls through to the permission check or to My
        // List. For example, 2 offline videos with no network give OFFLINE, and 0 videos with
        // unlocked tvods and no permission give PURCHASES.
        offlineVideosCountDisposable = VimeoOTTApiClient.offlineContentApi.countOfflineVideos()
                .onErrorReturn { 0 }
                .map { offlineCount ->
                    when {
                        // go that download tab if video are downloaded but internet is off
                        offlineCount > 0 && !ConnectivityHelper.hasNetworkAccess -> {
                            ListsPagerAdapter.Tab.OFFLINE
                        }
                        // go to purchases tab if permission isnt found
                        VHXApplication.preferences.hasUnlockedTvods() && !PermissionManager.hasPermission() -> {
                            ListsPagerAdapter.Tab.PURCHASES
                        }
                        // else My List
                        else -> {
                            ListsPagerAdapter.Tab.MY_LIST
                        }
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { },
                        onSuccess = { tab ->

                            val selectedIndex = listsPagerAdapter?.indexOf(tab) ?: 0

                            if (selectedIndex != RecyclerView.NO_POSITION) {
                                viewPager?.setCurrentItem(selectedIndex, false)

                                AnalyticsClient.sendScreenEvent(screenForTab(tab))
                            }
                        }
                )

    }

    override fun onResume() {
        super.onResume()
        // The badge update runs 300 ms later on the UI handler rather than at once.
        VHXApplication.uiHandler.postDelayed({
            NotificationBadgeManager.updateShowBadgeForLibrary(refreshNotifications = false)
        }, 300)

        updateBottomPadding()
    }

    override fun onEnteredForeground() {
        super.onEnteredForeground()

        // A fresh purchases result may add or remove the purchases tab through onPurchasesLoaded.
        purchaseViewModel.refresh()

        // cascade to children
        viewPager?.run {
            listsPagerAdapter?.run {
                // Only the current page is told it came forward, which matches onEnteredBackground
                // notifying that same page.
                notifyEnteredOnForeground(currentItem)
                val tab = getTabAt(currentItem)
                tab?.run {
                    AnalyticsClient.sendScreenEvent(screenForTab(this))
                }
            }
        }

        VHXApplication.uiHandler.postDelayed({
            NotificationBadgeManager.updateShowBadgeForLibrary(refreshNotifications = false)
        }, 300)

        updateBottomPadding()
    }

    override fun onEnteredBackground() {
        super.onEnteredBackground()

        viewPager?.run {
            listsPagerAdapter?.notifyEnteredOnBackground(currentItem)
        }
    }

    override fun onStop() {
        super.onStop()

        offlineVideosCountDisposable?.dispose()
    }

    override fun onDestroyView() {
        // Done before super.onDestroyView, so the tab layout lookup and teardown happen while the
        // view still exists.
        tabSelectedListener?.let { findViewById<TabLayout>(R.id.action_bar_tab_layout)?.removeOnTabSelectedListener(it) }
        tabLayoutMediator?.detach()
        super.onDestroyView()
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        // Rebinds every page so each can redraw for the new login state; with no adapter the count
        // is 0 and nothing is rebound.
        listsPagerAdapter?.notifyItemRangeChanged(0, listsPagerAdapter?.itemCount ?: 0)
    }

    val selectedTab: ListsPagerAdapter.Tab?
        get() {
            // With no pager this reads page 0, and getTabAt may return null.
            val index = viewPager?.currentItem ?: 0
            return listsPagerAdapter?.getTabAt(index)
        }

    private fun screenForTab(tab: ListsPagerAdapter.Tab): Screen {
        return when (tab) {
            ListsPagerAdapter.Tab.PURCHASES -> Screen.PURCHASES
            ListsPagerAdapter.Tab.OFFLINE -> Screen.OFFLINE_VIDEOS
            ListsPagerAdapter.Tab.MY_LIST -> Screen.MY_LIST
        }
    }

    private fun setupTabLayout() {
        // Without the tab layout or pager no listener or mediator is made, so both fields stay
        // null and onDestroyView skips them.
        val tabLayout = findViewById<TabLayout>(R.id.action_bar_tab_layout) ?: return
        val viewPager = viewPager ?: return
        tabSelectedListener = object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                listsPagerAdapter?.run {
                    // Forward focus gained/lost to the pages in the viewpager whenever the user swipes them
                    notifyEnteredOnForeground(tab.position)
                    getTabAt(tab.position)?.let {
                        AnalyticsClient.sendScreenEvent(screenForTab(it))
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // The page being left is sent to the background by its position.
                listsPagerAdapter?.notifyEnteredOnBackground(tab.position)
            }

            override fun onTabReselected(tab: TabLayout.Tab) { }
        }.also { tabLayout.addOnTabSelectedListener(it) }

        // The mediator titles each tab from the adapter's page title for its position, and
        // attach() builds the tabs at once.
        tabLayoutMediator = TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = listsPagerAdapter?.getPageTitle(position)
        }.apply { attach() }
    }

    private fun onPurchasesLoaded(purchases: PagedList<Listable>) {
        listsPagerAdapter?.run {
            // An EmptyState first item means the list holds only a placeholder, so it counts as no
            // purchases and the tab is removed.
            if (purchases.isNotEmpty() && purchases[0] !is Listable.EmptyState) {
                add(ListsPagerAdapter.Tab.PURCHASES)

                // The flag is cleared on first use, so later reloads, such as the foreground
                // refresh, add the tab but do not jump to it again.
                if (!PermissionManager.hasPermission() && selectPurchasedTab) {
                    selectPurchasedTab = false
                    viewPager?.setCurrentItem(indexOf(ListsPagerAdapter.Tab.PURCHASES))
                }
            } else {
                remove(ListsPagerAdapter.Tab.PURCHASES)
            }
        }
    }

    private fun updateBottomPadding() {
        // Falls back to the device action bar height when no home activity is present, so the
        // pages stay clear of the bottom navigation.
        val bottomNavigationHeight = homeActivity?.getTabBarHeight() ?: Device.actionBarHeight
        viewPager?.setPadding(bottom = bottomNavigationHeight)
    }

    override fun onBackPressed(): Boolean {
        // Returning false leaves back handling to the caller.
        return false
    }
}
