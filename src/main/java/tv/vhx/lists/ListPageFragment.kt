/*
 * One page of the Lists pager, chosen by a tab name in its arguments. MY_LIST and OFFLINE pages
 * fetch their items on an io thread and show them on the main thread. The PURCHASES page observes
 * the purchase list held by the parent fragment's view model instead. Both paths end in show,
 * which replaces the adapter's items and toggles the empty text. Coming to the foreground reloads
 * fetched pages and, on OFFLINE, clears the Lists badge. A selected row routes through ItemRouter
 * to an activity that is a NavigationController.
 */
package tv.vhx.lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.home.NotificationBadgeManager
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.lists.tvod.PurchaseViewModel
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.download.manager.offlineContentApi

/**
 * One page of the Lists tab: the user's My List from the server, the completed downloads, or the
 * purchases the Lists screen loads. A chosen item opens its screen.
 */
class ListPageFragment : BaseFragment() {
    /**
     * Read from the arguments at each access. newInstance stores the enum name, and valueOf turns
     * it back.
     */
    private val tab get() = ListsPagerAdapter.Tab.valueOf(requireArguments().getString(TAB_KEY)!!)
    /**
     * Scoped to the parent fragment, so this page and its parent share one PurchaseViewModel.
     */
    private val purchaseViewModel: PurchaseViewModel by viewModels(ownerProducer = { requireParentFragment() })
    private var loading: Disposable? = null
    private val adapter = ItemsAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflate(inflater, R.layout.fragment_list_page, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.list_page_items).let {
            it.layoutManager = LinearLayoutManager(view.context)
            it.adapter = adapter
        }
        if (tab == ListsPagerAdapter.Tab.PURCHASES) {
            // Only Entry rows carry an item; other Listable kinds are dropped before show.
            purchaseViewModel.purchases.observe(viewLifecycleOwner) { show(it.filterIsInstance<Listable.Entry>().map { entry -> entry.itemContext }) }
        } else load()
    }

    override fun onEnteredForeground() {
        if (tab == ListsPagerAdapter.Tab.OFFLINE) NotificationBadgeManager.onOfflineContentSeen()
        // Purchases update through the observer, so only fetched pages reload here, and only while
        // a view exists.
        if (tab != ListsPagerAdapter.Tab.PURCHASES && view != null) load()
    }

    override fun getScreen() = when (tab) {
        ListsPagerAdapter.Tab.MY_LIST -> Screen.MY_LIST
        ListsPagerAdapter.Tab.OFFLINE -> Screen.OFFLINE_VIDEOS
        ListsPagerAdapter.Tab.PURCHASES -> Screen.PURCHASES
    }

    private fun load() {
        val items: Single<List<Item>> = if (tab == ListsPagerAdapter.Tab.OFFLINE) {
            // The ids of completed downloads are each looked up with a blocking call, which runs
            // on the io thread that subscribeOn picks. Lookups that give null are dropped.
            offlineContentApi.completedVideoIds().flatMap { ids ->
                Single.just(ids.mapNotNull { BrandInteractor.siteApiClient.video(it).get().blockingFirst() })
            }
        } else if (VHXApplication.preferences.isLoggedIn) {
            // A signed-out user gets an empty list, and so the empty text.
            RestClient.getApiServicesV2().myList().map { VimeoOTTApiClient.Page.from(it).items }
        } else Single.just(emptyList())
        // Disposing the previous load keeps an older, slower result from replacing a newer one.
        loading?.dispose()
        loading = items.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { show(emptyList()) }, onSuccess = { show(it.map { item -> ItemContext(item) }) })
    }

    private fun show(items: List<ItemContext<Item>>) {
        adapter.items = items
        // The whole list is redrawn, since the new items may share nothing with the old ones.
        adapter.notifyDataSetChanged()
        view?.findViewById<TextView>(R.id.list_page_empty)?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing keeps a late result from reaching show after the view is gone.
        loading?.dispose()
    }

    private inner class ItemsAdapter : RecyclerView.Adapter<VHXListItemHolder>() {
        var items: List<ItemContext<Item>> = emptyList()

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VHXListItemHolder.create(parent, R.layout.phone_collection_item_layout).apply {
                onItemActionCallback = { action ->
                    if (action is VHXListItemHolder.ListItemAction.Selected) {
                        (activity as? NavigationController)?.navigateTo(ItemRouter(getScreen()).getTargetFor(action.itemContext))
                    }
                }
            }

        /**
         * The flag is true only for the last row; with 3 items, only position 2.
         */
        override fun onBindViewHolder(holder: VHXListItemHolder, position: Int) = holder.bind(items[position], position == items.size - 1)
    }

    companion object {
        private const val TAB_KEY = "ListPageFragment.tab"

        /**
         * The tab is stored by name, which the tab property turns back into the enum.
         */
        fun newInstance(tab: ListsPagerAdapter.Tab) = ListPageFragment().apply { arguments = Bundle().apply { putString(TAB_KEY, tab.name) } }
    }
}
