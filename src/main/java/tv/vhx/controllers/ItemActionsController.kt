package tv.vhx.controllers

import androidx.annotation.StringRes
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.access.AccessController
import tv.vhx.ui.item.ItemContext

/**
 * The actions offered on an item beside opening it: My List, for a signed-in user, and removing
 * a completed download. My List actions are reported to analytics from the screen given.
 */
class ItemActionsController(private val screenProvider: () -> Screen) {
    /**
     * label is the string resource shown for the action.
     */
    enum class Action(@StringRes val label: Int) {
        ADD_TO_MY_LIST(R.string.item_actions_add_to_my_list),
        REMOVE_FROM_MY_LIST(R.string.item_actions_remove_from_my_list),
        DOWNLOAD_REMOVED(R.string.item_actions_remove_download)
    }

    /**
     * The actions as they apply now: My List's is its removal once the item is on the list.
     */
    fun resolve(itemContext: ItemContext<*>, actions: List<Action>): Single<List<Action>> {
        // If ADD_TO_MY_LIST is absent or nobody is signed in, the actions come back as given, with
        // no request.
        val myList = UserController.getMyListManager()
        if (Action.ADD_TO_MY_LIST !in actions || myList == null) return Single.just(actions)
        // Makes a server request only while the My List ids are not yet cached.
        return myList.isOnMyList(itemContext.item).map { onList ->
            actions.map { if (it == Action.ADD_TO_MY_LIST && onList) Action.REMOVE_FROM_MY_LIST else it }
        }
    }

    fun perform(action: Action, itemContext: ItemContext<*>): Completable {
        val item = itemContext.item
        // Every action errors while nobody is signed in, DOWNLOAD_REMOVED included.
        val myList = UserController.getMyListManager() ?: return Completable.error(IllegalStateException("Nobody is signed in"))
        return when (action) {
            Action.ADD_TO_MY_LIST -> myList.addToWatchlist(item, itemContext.parent?.id, screenProvider())
            Action.REMOVE_FROM_MY_LIST -> myList.removeFromWatchlist(item, itemContext.parent?.id, screenProvider())
            // Deletes the video's rows from the downloads table on the io thread. Nothing runs
            // until the Completable is subscribed.
            Action.DOWNLOAD_REMOVED -> Completable.fromAction {
                VHXApplication.offlineContentDatabase.writableDatabase.delete("downloads", "video_id = ?", arrayOf(item.id.toString()))
            }.subscribeOn(Schedulers.io())
        }
    }

    companion object {
        /**
         * My List is offered for a video or a collection while someone is signed in. Download
         * removal is offered only for a video whose download state is "completed".
         */
        fun getAllowedActions(itemContext: ItemContext<*>): List<Action> {
            val item = itemContext.item
            return listOfNotNull(
                Action.ADD_TO_MY_LIST.takeIf { UserController.getMyListManager() != null && (item is Video || item is Collection) },
                Action.DOWNLOAD_REMOVED.takeIf { item is Video && VHXApplication.offlineContentDatabase.state(item.id) == "completed" }
            )
        }

        /**
         * The actions on an item of a list the viewer may not open: My List alone.
         */
        fun getUnlockedActions(itemContext: ItemContext<*>): List<Action> =
            getAllowedActions(itemContext).filter { it != Action.DOWNLOAD_REMOVED || AccessController.canWatch(itemContext) }
    }
}
