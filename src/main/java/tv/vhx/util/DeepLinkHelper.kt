package tv.vhx.util

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import io.branch.referral.Branch
import org.json.JSONObject
import tv.vhx.search.SearchFragment
import tv.vhx.ui.item.ContextParent

/**
 * Opens what a link names: a video, a collection, a collection with one of its videos, or a live
 * event, from app links (".../collections/11/videos/101", ".../live_events/300") and, when the
 * brand has a Branch key, from Branch links; a search intent searches.
 */
object DeepLinkHelper {

    /**
     * Receives the collection, video and live event ids and the video's parent; false when the
     * link names none of them.
     */
    private fun open(
        collectionId: Long?, videoId: Long?, liveEventId: Long?,
        onDeepLink: (Long?, Long?, Long?, ContextParent?) -> Boolean
    ): Boolean = onDeepLink(collectionId, videoId, liveEventId, collectionId?.let { ContextParent.Collection(it) })

    /**
     * Does nothing without a Branch key. runCatching swallows any exception thrown while setting
     * Branch up.
     */
    fun initBranch(activity: Activity, onDeepLink: (Long?, Long?, Long?, ContextParent?) -> Boolean) {
        val key = Branded.branchKey ?: return
        runCatching {
            Branch.getAutoInstance(activity.applicationContext, key)
            Branch.sessionBuilder(activity)
                .withCallback { params: JSONObject?, error ->
                    if (error == null && params != null) {
                        // A missing or non-numeric id in the link's data becomes null.
                        open(params.longOrNull("collection_id"), params.longOrNull("video_id"), params.longOrNull("live_event_id"), onDeepLink)
                    }
                }
                .withData(activity.intent?.data)
                .init()
        }
    }

    internal fun handleIntent(intent: Intent, searchFragment: SearchFragment, onDeepLink: (Long?, Long?, Long?, ContextParent?) -> Boolean): Boolean {
        // A search intent counts as handled even when it carries no query.
        if (intent.action == Intent.ACTION_SEARCH) {
            intent.getStringExtra(SearchManager.QUERY)?.let { searchFragment.search(it) }
            return true
        }
        // Without data there is no link, so the intent is left to the caller.
        val uri = intent.data ?: return false
        return open(uri.idAfter("collections"), uri.idAfter("videos"), uri.idAfter("live_events"), onDeepLink)
    }

    private fun Uri.idAfter(segment: String): Long? {
        val segments = listOfNotNull(host) + pathSegments
        return segments.indexOf(segment).takeIf { it >= 0 }?.let { segments.getOrNull(it + 1)?.toLongOrNull() }
    }

    /**
     * optString gives "" for a missing key, which parses to null.
     */
    private fun JSONObject.longOrNull(name: String): Long? = optString(name).toLongOrNull()
}
