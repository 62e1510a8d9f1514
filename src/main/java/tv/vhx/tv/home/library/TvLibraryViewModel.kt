/*
 * Keeps the library rows in one adapter and reports through isEmpty whether there are any. A
 * signed-out refresh clears the rows at once. A signed-in refresh fetches the list and the first
 * page of purchases together off the main thread, then sets the rows and isEmpty on the main
 * thread. A failure keeps the previous rows and isEmpty and shows a toast.
 */
package tv.vhx.tv.home.library

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRowPresenter
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.tv.presenter.cardRows

/**
 * The library: the signed-in user's list and purchases, a row each when it holds anything.
 */
class TvLibraryViewModel : ViewModel() {
    val adapter = ArrayObjectAdapter(ListRowPresenter())
    /**
     * Holds no value until the first refresh settles, so observers get nothing before then.
     */
    val isEmpty = MutableLiveData<Boolean>()
    private val disposables = CompositeDisposable()

    fun refresh() {
        if (!VHXApplication.preferences.isLoggedIn) {
            adapter.clear()
            isEmpty.value = true
            return
        }
        val api = RestClient.getApiServicesV2()
        // zip waits for both requests, and if either fails the whole result fails. cardRows drops
        // an empty list: an empty list with two purchases gives one row, and both empty give no
        // rows and isEmpty true.
        Single.zip(api.myList(), api.purchases(1)) { myList, purchases ->
            cardRows(R.string.lists_my_list_title to VimeoOTTApiClient.Page.from(myList).items,
                R.string.lists_purchases_title to VimeoOTTApiClient.Page.from(purchases).items)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { VHXApplication.showToast(R.string.general_errors_generic_check_connection_error) }, onSuccess = {
                adapter.setItems(it, null)
                isEmpty.value = it.isEmpty()
            })
            .addTo(disposables)
    }

    /**
     * Drops a request still running, so nothing is set after the model is cleared.
     */
    override fun onCleared() = disposables.clear()
}
