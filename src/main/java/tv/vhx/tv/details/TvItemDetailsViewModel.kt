/*
 * Fetches the screen's item by its kind and exposes it, its context, the load state and the rows
 * adapter as LiveData that only this class writes. load picks TvItemDetailsAdapter for a video and
 * TvCollectionDetailAdapter for any other item, then starts that adapter's own load. Both
 * subscriptions share disposables, so a new load or onCleared cancels them together. The live
 * check runs apart from them under its own Disposable, and the screen must start and stop it.
 */
package tv.vhx.tv.details

import androidx.leanback.widget.PresenterSelector
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.vhx.api.client.VimeoOTTApiClient.FetchPriorityStrategy
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.details.adapter.TvCollectionDetailAdapter
import tv.vhx.tv.details.adapter.TvItemDetailsAdapter
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.NetworkState

/**
 * Loads the item of a details screen from the server, then the rows the screen shows of it. A live event is
 * checked again while its screen is shown, so its actions follow its state.
 */
class TvItemDetailsViewModel(private val initialContext: ItemContext<Item>, private val presenterSelector: PresenterSelector) : ViewModel() {
    private val siteApiClient = BrandInteractor.siteApiClient
    private val disposables = CompositeDisposable()
    /**
     * Held outside disposables so that load, which clears them, does not end the live check that
     * triggered it.
     */
    private var liveCheck: Disposable? = null

    /**
     * Kept from the first context: every reload builds its ItemContext with this parent.
     */
    val contextParent: ContextParent? = initialContext.parent
    val item: LiveData<Item?> = MutableLiveData()
    val itemContext: LiveData<ItemContext<*>?> = MutableLiveData()
    val networkState: LiveData<NetworkState?> = MutableLiveData()
    val adapter: LiveData<TvItemDetailsAdapter?> = MutableLiveData()

    init {
        load()
    }

    fun load() {
        // Cancels a fetch still running and the previous adapter's load before starting over, so
        // late results cannot overwrite the new ones.
        disposables.clear()
        (networkState as MutableLiveData).value = NetworkState.LOADING
        fetch(FetchPriorityStrategy.COMBINED)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { networkState.value = NetworkState.error(it) }, onSuccess = { loaded ->
                val context = ItemContext(loaded, contextParent)
                (item as MutableLiveData).value = loaded
                (itemContext as MutableLiveData).value = context
                val detailsAdapter = if (loaded is OttVideo) TvItemDetailsAdapter(context, presenterSelector) else TvCollectionDetailAdapter(context, presenterSelector)
                (adapter as MutableLiveData).value = detailsAdapter
                detailsAdapter.load().subscribe().addTo(disposables)
                networkState.value = NetworkState.LOADED
            })
            .addTo(disposables)
    }

    /**
     * Screen loads use COMBINED and the live check uses REMOTE. An item of any other kind is
     * answered as it is, without a request. firstOrError takes only the first emission.
     */
    private fun fetch(strategy: FetchPriorityStrategy): Single<Item> = when (val initial = initialContext.item) {
        is OttVideo -> siteApiClient.video(initial.id).get(strategy)
        is Collection -> siteApiClient.collection(initial.id).get(strategy)
        is OTTProduct -> siteApiClient.product(initial.id).get(strategy)
        is LiveEvent -> siteApiClient.liveEvent(initial.id).get(strategy)
        else -> Observable.just(initial)
    }.firstOrError().map { it }

    /**
     * Errors are dropped; on success the adapter rebuilds its buttons itself.
     */
    fun toggleMyList() {
        adapter.value?.toggleMyList()?.subscribeBy(onError = {})?.addTo(disposables)
    }

    /**
     * Reloads a live event every half minute, and its screen when its state changed.
     */
    fun startLiveCheck() {
        // Runs only once the item has loaded as a live event, and not while a check is active, so
        // repeated calls start one timer.
        if (item.value !is LiveEvent || liveCheck?.isDisposed == false) return
        // A failed fetch stands in as the current item and so is filtered out. A fetched status
        // that differs from the shown one triggers a full load, which updates item.value and so
        // the next comparison.
        liveCheck = Observable.interval(LIVE_CHECK_SECONDS, TimeUnit.SECONDS)
            .flatMapSingle { fetch(FetchPriorityStrategy.REMOTE).onErrorReturn { item.value } }
            .observeOn(AndroidSchedulers.mainThread())
            .filter { (it as? LiveEvent)?.status != (item.value as? LiveEvent)?.status }
            .subscribe { load() }
    }

    fun stopLiveCheck() {
        liveCheck?.dispose()
    }

    /**
     * Ends both the loads and the live check.
     */
    override fun onCleared() {
        disposables.clear()
        stopLiveCheck()
    }

    /**
     * Passes the context and selector in, since the default ViewModelProvider factory can only
     * build view models with a no-argument constructor.
     */
    class Factory(private val itemContext: ItemContext<Item>, private val presenterSelector: PresenterSelector) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TvItemDetailsViewModel(itemContext, presenterSelector) as T
    }

    private companion object {
        const val LIVE_CHECK_SECONDS = 30L
    }
}
