/*
 * Sends comment requests for one video, or for the replies under one comment when a parent is
 * given. post, delete and report each build a Completable and pass it to run. run executes it on
 * the io scheduler, comes back to the main thread and maps the outcome to a Result for the
 * callback. Source holds the list in LiveData, and run refreshes it after a post or delete.
 */
package tv.vhx.controllers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.ui.item.ItemContext

/**
 * The comments of a video, or the replies to one comment, at the server: lists, posts, deletes
 * and reports them. A post or delete that went through reloads the list.
 */
class CommentsController(private val itemContext: ItemContext<OttVideo>, private val parentComment: Comment? = null) {

    /**
     * The private constructor means only the three nested results can extend it. NeedPermission
     * stands for HTTP 401 or 403, and Failed carries a localized message for every other error.
     */
    abstract class Result private constructor() {
        object Success : Result()
        object NeedPermission : Result()
        class Failed(val reason: String) : Result()
    }

    val source = Source(itemContext.item.id, parentComment)

    /**
     * parent_id is null for a top-level comment and the parent's id for a reply.
     */
    fun post(content: String, callback: (Result) -> Unit) = run(
        RestClient.getApiServicesV2().postComment(itemContext.item.id, mapOf("content" to content, "parent_id" to parentComment?.id)), true, callback
    )

    fun delete(comment: Comment, callback: (Result) -> Unit) = run(RestClient.getApiServicesV2().deleteComment(comment.id), true, callback)

    /**
     * Reload is false, so a report leaves the loaded list as it is.
     */
    fun report(comment: Comment, callback: (Result) -> Unit) = run(RestClient.getApiServicesV2().reportComment(comment.id), false, callback)

    /**
     * refresh only starts the reload, so the callback gets Success before the new list arrives.
     */
    private fun run(request: Completable, reload: Boolean, callback: (Result) -> Unit) {
        request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
            onComplete = {
                if (reload) source.refresh()
                callback(Result.Success)
            },
            onError = { error ->
                callback(
                    if (error is HttpException && error.code() in listOf(401, 403)) Result.NeedPermission
                    else Result.Failed(VHXApplication.getString(R.string.item_details_comments_error_text))
                )
            }
        )
    }

    /**
     * The loaded comments; in a reply list the parent comment comes first.
     */
    class Source(private val videoId: Long, val parentComment: Comment?) {
        private val _comments = MutableLiveData<List<Comment>>()
        val comments: LiveData<List<Comment>> = _comments

        /**
         * The parent, if any, leads the list even when the fetch fails. For example, three replies
         * give [parent, r1, r2, r3], and a failure gives [parent] (an empty list for top-level
         * comments).
         */
        fun refresh() {
            RestClient.getApiServicesV2().comments(videoId, parentComment?.id).subscribeOn(Schedulers.io())
                .map { json -> json.getAsJsonArray("items").map { gson.fromJson(it, Comment::class.java) } }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { _comments.value = listOfNotNull(parentComment) }, onSuccess = { _comments.value = listOfNotNull(parentComment) + it })
        }

        /**
         * One Gson instance is shared by every Source.
         */
        private companion object {
            val gson = Gson()
        }
    }
}
