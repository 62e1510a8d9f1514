/*
 * Builds its layout in code, a title above a list, and fills the list from one metadata search
 * made with the kind and value stored in its arguments. refresh runs when the view is created, and
 * again from refreshIfEmpty while nothing has loaded; results replace the items and redraw the
 * list if the view still exists. Selecting a row navigates through the activity when it is a
 * NavigationController.
 */
package tv.vhx.video.metadata

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.ui.theme.ThemeManager

/**
 * The videos that share one metadata value with the video shown: a cast or crew member, or a tag.
 * It overlays the screens under it; each new search replaces its arguments.
 */
class MetadataSearchFragment : BaseFragment() {

    /**
     * Lives as long as the fragment and is cleared only in onDestroy, so a result can arrive after
     * the view is gone.
     */
    private val disposables = CompositeDisposable()
    /**
     * Kept on the fragment, not the view, so results outlive a view recreation and refreshIfEmpty
     * can tell whether anything loaded.
     */
    private var items: List<ItemContext<Item>> = emptyList()
    /**
     * Nulled in onDestroyView, so callbacks reach the views only through safe calls.
     */
    private var title: TextView? = null
    private var list: RecyclerView? = null

    override fun getScreen(): Screen = Screen.METADATA_SEARCH

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Clickable so that touches on this overlay do not pass through to the screens
            // beneath.
            isClickable = true
            setBackgroundColor(ThemeManager.getAttributeColor(context, android.R.attr.colorBackground))
            title = TextView(context).apply { textSize = 22f }
            list = RecyclerView(context).apply {
                id = R.id.metadata_search_results
                layoutManager = LinearLayoutManager(context)
                // Reads the fragment's items field directly, so replacing that list and calling
                // notifyDataSetChanged is all it takes to update.
                adapter = object : RecyclerView.Adapter<VHXListItemHolder>() {
                    override fun getItemCount() = items.size
                    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                        VHXListItemHolder.create(parent, R.layout.phone_collection_item_layout).apply {
                            onItemActionCallback = { action ->
                                if (action is VHXListItemHolder.ListItemAction.Selected) {
                                    (activity as? NavigationController)?.navigateTo(ItemRouter(Screen.METADATA_SEARCH).getTargetFor(action.itemContext))
                                }
                            }
                        }
                    override fun onBindViewHolder(holder: VHXListItemHolder, position: Int) = holder.bind(items[position], position == items.lastIndex)
                }
            }
            addView(title)
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = refresh()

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
     * Searches again when the last search found nothing, as after the connection came back.
     */
    fun refreshIfEmpty() {
        if (items.isEmpty()) refresh()
    }

    private fun refresh() {
        // Without arguments nothing is searched; a missing kind or value becomes an empty string.
        val args = arguments ?: return
        val value = args.getString(VALUE).orEmpty()
        title?.text = value
        // The request runs on the io scheduler, the page JSON becomes item contexts off the main
        // thread, and results are applied on the main thread. An error leaves items unchanged, so
        // an empty result can be retried by refreshIfEmpty.
        RestClient.getApiServicesV2().metadataSearch(args.getString(KIND).orEmpty(), value)
            .subscribeOn(Schedulers.io())
            .map { json -> VimeoOTTApiClient.Page.from(json).items.map { ItemContext(it) } }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { }, onSuccess = {
                items = it
                list?.adapter?.notifyDataSetChanged()
            })
            .addTo(disposables)
    }

    companion object {
        private const val KIND = "kind"
        private const val VALUE = "value"

        /**
         * kind is "cast", "crew" or "tags".
         */
        fun newInstance(kind: String, value: String) = MetadataSearchFragment().apply {
            // The search terms travel in the arguments bundle, which the framework keeps when it
            // recreates the fragment.
            arguments = Bundle().apply {
                putString(KIND, kind)
                putString(VALUE, value)
            }
        }
    }
}
