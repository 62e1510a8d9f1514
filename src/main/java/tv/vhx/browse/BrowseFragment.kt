/*
 * Shows the Browse tab as a vertical RecyclerView of rows, each a title above a horizontal
 * RecyclerView of cells. loadRows fetches the browse JSON on the io scheduler and parses each row
 * into a title, a view type, its items and an optional See More target. The result is stored in
 * rows and rebound on the main thread. Each row holder owns a BrowseRowItemsAdapter built for that
 * row's type. Cell actions come back through onBrowseAction and are passed to the activity when it
 * is a NavigationController.
 */
package tv.vhx.browse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.valrebex.player.ott.models.Item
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
import tv.vhx.extension.setPadding
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper

/**
 * The Browse tab: the server's rows, each a titled horizontal list of cells.
 */
class BrowseFragment : BaseFragment(), AuthenticationObserver {

    /**
     * One parsed row. seeMore is set only when the row names a collection and the server holds
     * more items than the row lists.
     */
    private class Row(val title: String?, val type: BrowseRowItemsAdapter.RowViewType, val items: List<ItemContext<Item>>, val seeMore: ItemContext<Item>?)

    /**
     * Cleared only in onDestroy, so a load still running across a view rebuild can fill rows.
     */
    private val disposables = CompositeDisposable()
    /**
     * Kept across view rebuilds, so onViewCreated can skip reloading.
     */
    private var rows: List<Row> = emptyList()
    /**
     * Nulled in onDestroyView, so updates that arrive while there is no view change nothing on
     * screen.
     */
    private var list: RecyclerView? = null

    override fun getScreen(): Screen = Screen.BROWSE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            id = R.id.browse_rows
            layoutManager = LinearLayoutManager(context)
            adapter = RowsAdapter()
            clipToPadding = false
            list = this
        }

    /**
     * The padding is set first, so the last row clears the tab bar. Rows are fetched only while
     * none are held.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        onTabBarHeightChanged()
        if (rows.isEmpty()) loadRows()
    }

    override fun onDestroyView() {
        list = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    /**
     * The cells are bound again, so that they show or hide My List for the new sign-in state.
     */
    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        list?.adapter?.notifyDataSetChanged()
    }

    override fun onTabBarHeightChanged() {
        // clipToPadding is off, so rows scroll under the tab bar while the last row can still
        // scroll above it.
        list?.setPadding(bottom = homeActivity?.getTabBarHeight() ?: 0)
    }

    /**
     * Browsing was enabled or the user signed in: the rows are loaded again for them.
     */
    fun refreshNotificationBanner() = loadRows()

    /**
     * Each call starts a new request, and whichever succeeds last replaces rows. On error, rows
     * stay as they were and a toast asks the user to check the connection.
     */
    private fun loadRows() {
        RestClient.getApiServicesV2().browse()
            .subscribeOn(Schedulers.io())
            .map { json -> json.getAsJsonArray("rows").map { parseRow(it.asJsonObject) } }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { ToastHelper.showToast(context, R.string.general_errors_generic_check_connection_error) }, onSuccess = {
                rows = it
                list?.adapter?.notifyDataSetChanged()
            })
            .addTo(disposables)
    }

    private fun parseRow(json: JsonObject): Row {
        val collectionId = json.get("collection_id")?.asLong
        val parent = collectionId?.let { ContextParent.Collection(it) }
        val page = VimeoOTTApiClient.Page.from(json)
        val items = page.items.map { ItemContext(it, parent) }
        // For example, a row with collection_id whose page total is 20 but which lists 10 items
        // gets a See More cell that opens that collection. A row without collection_id never gets
        // one.
        val seeMore = collectionId?.takeIf { page.total > items.size }?.let { ItemContext<Item>(Collection(it, json.get("title")?.asString)) }
        return Row(json.get("title")?.asString, BrowseRowItemsAdapter.RowViewType.from(json.get("type")?.asString), items, seeMore)
    }

    /**
     * Both live event actions open the live event page. Nothing happens when the activity is not a
     * NavigationController.
     */
    private fun onBrowseAction(action: BrowseAction) {
        val target = when (action) {
            is BrowseAction.ItemSelected -> ItemRouter(Screen.BROWSE).getTargetFor(action.itemContext)
            is BrowseAction.ShowLiveEventDetails -> NavigationTarget.LiveEvent(action.liveEvent.id, action.parent)
            is BrowseAction.ScheduleLiveEvent -> NavigationTarget.LiveEvent(action.liveEvent.id, action.parent)
        }
        (activity as? NavigationController)?.navigateTo(target)
    }

    private inner class RowsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val context = parent.context
            val padding = resources.getDimensionPixelSize(R.dimen.browse_item_padding)
            val title = TextView(context).apply { setPadding(padding * 2, padding * 2, padding, padding); textSize = 18f }
            // viewType is the row type's ordinal, taken from getItemViewType. A holder is
            // therefore reused only by rows of the same type, and its cell adapter keeps the right
            // type.
            val type = BrowseRowItemsAdapter.RowViewType.values()[viewType]
            // Featured cells fill the width. Other cells take 45% of the shorter screen side on
            // phones and 30% on tablets; for example, 1080 px gives 486 px on a phone.
            val itemWidth = if (type == BrowseRowItemsAdapter.RowViewType.FeaturedRowViewType) ViewGroup.LayoutParams.MATCH_PARENT
            else (Device.getSmallerScreenDimension() * if (Device.isTablet()) 0.3 else 0.45).toInt()
            val cells = RecyclerView(context).apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                // The cell adapter is made once per holder, and each bind only gives it new items.
                adapter = BrowseRowItemsAdapter(type, itemWidth, ::onBrowseAction)
            }
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(title)
                addView(cells)
            }
            return object : RecyclerView.ViewHolder(row) {}
        }

        override fun getItemViewType(position: Int) = rows[position].type.ordinal

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            val layout = holder.itemView as LinearLayout
            (layout.getChildAt(0) as TextView).apply {
                text = row.title
                visibility = if (row.title.isNullOrBlank()) View.GONE else View.VISIBLE
            }
            ((layout.getChildAt(1) as RecyclerView).adapter as BrowseRowItemsAdapter).setItems(row.items, row.seeMore)
        }
    }
}
