/*
 * Shows one collection as a title above a vertical list, filled by two requests made together: the
 * collection itself and the first page of its items. loadCollection reads its ids from the bundle
 * that newInstance builds and zips the two answers. It stores and draws them on the main thread,
 * then navigates to the given video, if any, with the collection as its parent. The loaded
 * collection and items outlive the view, so a rebuilt view shows them again without a new request.
 */
package tv.vhx.collection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper
import tv.vhx.util.ui.theme.ThemeManager

/**
 * A collection's page: its title and its items; an item opens its own page. Opened with a video,
 * it opens that video over itself once loaded.
 */
class CollectionDetailsFragment : BaseFragment() {

    /**
     * Cleared only in onDestroy, so a load that finishes between views is still kept.
     */
    private val disposables = CompositeDisposable()
    private var collection: Collection? = null
    private var items: List<ItemContext<Item>> = emptyList()
    private var title: TextView? = null
    private var list: RecyclerView? = null

    override fun getScreen(): Screen = Screen.COLLECTION_DETAIL

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Clickable and given the theme background, so touches stop here instead of reaching
            // the view behind.
            isClickable = true
            setBackgroundColor(ThemeManager.getAttributeColor(context, android.R.attr.colorBackground))
            title = TextView(context).apply {
                id = R.id.collection_title
                textSize = 22f
                val padding = resources.getDimensionPixelSize(R.dimen.browse_item_padding) * 2
                setPadding(padding, padding, padding, padding)
            }
            list = RecyclerView(context).apply {
                id = R.id.collection_items
                layoutManager = LinearLayoutManager(context)
                adapter = ItemsAdapter()
            }
            addView(title)
            // The list takes the height left under the title: height 0 with weight 1.
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The first view loads from the arguments, and later views only redraw the loaded
        // collection. With no arguments, nothing loads.
        if (collection == null) arguments?.let { loadCollection(it) } else showCollection()
    }

    override fun onDestroyView() {
        title = null
        list = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    /**
     * A category lists other collections; it is not reused for another collection.
     */
    fun isCategoryFragment(): Boolean = collection?.type == "category"

    /**
     * The bundle becomes the fragment's arguments and uses the same keys newInstance writes.
     */
    fun loadCollection(args: Bundle) {
        arguments = args
        // getLong gives 0 when the collection id key is absent.
        val collectionId = args.getLong(COLLECTION_ID)
        // -1 marks a missing video id, so an id of -1 is treated as no video.
        val videoId = args.getLong(VIDEO_ID, -1L).takeIf { it != -1L }
        val parent = ContextParent.Collection(collectionId)
        // Only the first emission of the collection stream is used. Both requests must succeed, or
        // the zip fails and only a toast shows. The video is opened only after the collection has
        // been drawn.
        BrandInteractor.siteApiClient.collection(collectionId).get().firstOrError()
            .zipWith(RestClient.getApiServicesV2().collectionItems(collectionId, 1).map { VimeoOTTApiClient.Page.from(it) }) { collection, page ->
                collection to page.items.map { ItemContext(it, parent) }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { ToastHelper.showToast(context, R.string.general_errors_generic_check_connection_error) }, onSuccess = { (collection, items) ->
                this.collection = collection
                this.items = items
                showCollection()
                videoId?.let { (activity as? NavigationController)?.navigateTo(NavigationTarget.Video(it, parent)) }
            })
            .addTo(disposables)
    }

    /**
     * With no view, the null title and list make this do nothing, and the data is drawn when the
     * next view is created.
     */
    private fun showCollection() {
        title?.text = collection?.title
        list?.adapter?.notifyDataSetChanged()
    }

    private inner class ItemsAdapter : RecyclerView.Adapter<VHXListItemHolder>() {
        override fun getItemCount() = items.size

        /**
         * Tablets and phones use different row layouts.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VHXListItemHolder.create(
            parent, if (Device.isTablet()) R.layout.tablet_collection_item_layout else R.layout.phone_collection_item_layout
        ).apply {
            // Only selection is handled; other actions from the holder are ignored.
            onItemActionCallback = { action ->
                if (action is VHXListItemHolder.ListItemAction.Selected) {
                    (activity as? NavigationController)?.navigateTo(ItemRouter(Screen.COLLECTION_DETAIL).getTargetFor(action.itemContext))
                }
            }
        }

        /**
         * The last row hides its divider.
         */
        override fun onBindViewHolder(holder: VHXListItemHolder, position: Int) = holder.bind(items[position], position == items.lastIndex)
    }

    companion object {
        private const val COLLECTION_ID = "collectionId"
        private const val VIDEO_ID = "videoId"

        /**
         * A null videoId writes no key, which loadCollection reads as no video to open.
         */
        fun newInstance(collectionId: Long, videoId: Long? = null) = CollectionDetailsFragment().apply {
            arguments = Bundle().apply {
                putLong(COLLECTION_ID, collectionId)
                videoId?.let { putLong(VIDEO_ID, it) }
            }
        }
    }
}
