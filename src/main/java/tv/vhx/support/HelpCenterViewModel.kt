/*
 * Requests help center sections and single articles from the Zendesk support provider and posts
 * the results to LiveData. Every failure goes to one shared error LiveData. When the provider is
 * unavailable, both calls do nothing.
 */
package tv.vhx.support

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import zendesk.support.Article
import zendesk.support.Section
import zendesk.support.Support

/**
 * The help center's sections with their articles, and the errors of loading them or an article.
 */
class HelpCenterViewModel : ViewModel() {

    val helpCenterSectionsLiveData = MutableLiveData<List<Section>>()
    private val loadErrorLiveData = MutableLiveData<ErrorResponse?>()

    /**
     * Looked up on each use rather than stored.
     */
    private val helpCenterProvider get() = Support.INSTANCE.provider()?.helpCenterProvider()

    fun getLoadErrorLiveData(): LiveData<ErrorResponse?> = loadErrorLiveData

    fun loadArticles() {
        helpCenterProvider?.getSections(callback { helpCenterSectionsLiveData.value = it })
    }

    /** Emits the article once it is in the article cache. */
    fun cacheArticle(articleId: Long): LiveData<Article> = MutableLiveData<Article>().also { article ->
        helpCenterProvider?.getArticle(articleId, callback { article.value = it })
    }

    private fun <T> callback(onLoaded: (T) -> Unit) = object : ZendeskCallback<T>() {
        override fun onSuccess(result: T?) {
            // A null result is ignored rather than emitted, so observers receive only loaded data.
            result?.let(onLoaded)
        }

        override fun onError(error: ErrorResponse?) {
            loadErrorLiveData.value = error
        }
    }
}
