package tv.vhx.util.adapters.pagination

import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView

/**
 * An adapter that loads its items a page at a time, from page 1, until it holds the total. A page
 * request that is neither answered nor failed in time counts as timed out.
 */
abstract class PaginatedAdapter<T, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    sealed class State {
        object Idle : State()
        object Loading : State()
    }

    var state: State = State.Idle
        private set

    /**
     * -1 means the total is not known yet, and pages keep loading until it is set.
     */
    open var totalItems: Int = -1

    private val loadedItems = mutableListOf<T>()
    val items: List<T> get() = loadedItems

    private var nextPage = 1
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Answered once: a late answer after the timeout, or a second one, is ignored.
     */
    class PageRequest<T> internal constructor(val page: Int, private val onAnswer: (List<T>?) -> Unit) {
        internal var isAnswered = false
            private set

        fun success(items: List<T>) = answer(items)

        fun failed() = answer(null)

        internal fun answer(items: List<T>?) {
            if (isAnswered) return
            isAnswered = true
            onAnswer(items)
        }
    }

    /**
     * Example: with a total of 45 and 40 items held there are more pages; at 45 there are none.
     */
    val hasMorePages: Boolean get() = totalItems < 0 || items.size < totalItems

    fun loadNextPage() {
        // Only one page request is in flight at a time.
        if (state == State.Loading || !hasMorePages) return
        state = State.Loading
        notifyDataSetChanged()
        // The page number is read when the answer arrives. It still matches because nextPage
        // changes only on an answer.
        val request = PageRequest<T>(nextPage) { pageItems -> onPageAnswered(nextPage, pageItems) }
        // After 30 seconds without an answer, the request fails first, putting the adapter back to
        // Idle with nothing added, and only then onRequestTimeout runs. This check is never
        // removed; after an answer it finds the request answered and does nothing.
        handler.postDelayed({
            if (!request.isAnswered) {
                request.failed()
                onRequestTimeout(request)
            }
        }, REQUEST_TIMEOUT_MILLIS)
        // Runs after the timeout is armed. An answer given synchronously is fine, because the
        // check then sees it answered.
        executePageRequest(request)
    }

    /**
     * The update is announced before the page's items are added.
     */
    private fun onPageAnswered(page: Int, pageItems: List<T>?) {
        // On failure nothing is added and nextPage stays, so the next loadNextPage asks for the
        // same page again.
        if (pageItems != null) {
            // The start index is the count before adding. Example: with 20 held and a page of 20,
            // the update is (page, 20, 20).
            notifyPageUpdate(page, loadedItems.size, pageItems.size)
            loadedItems.addAll(pageItems)
            nextPage = page + 1
        }
        state = State.Idle
        notifyDataSetChanged()
    }

    abstract fun executePageRequest(pageRequest: PageRequest<T>)

    open fun onRequestTimeout(pageRequest: PageRequest<T>) = Unit

    open fun notifyPageUpdate(page: Int, startIndex: Int, size: Int) = notifyItemRangeInserted(startIndex, size)

    companion object {
        const val REQUEST_TIMEOUT_MILLIS = 30_000L
    }
}
