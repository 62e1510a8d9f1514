package tv.vhx.ui.item.action

import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.controllers.access.GateAction
import tv.vhx.ui.access.ProductAccessInfo
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded

/**
 * The call-to-actions of a video, primary first: a scheduled live event offers a reminder; a video
 * the viewer may watch offers watching it (live, from the start, or on from where it was left);
 * any other the way to unlock it, with signing in as well for anonymous viewers.
 */
object CallToActionFactory {
    fun from(videoContext: ItemContext<OttVideo>, siteApiClient: VimeoOTTApiClient.SiteApiClient): Single<List<CallToAction>> {
        val video = videoContext.item
        return when {
            // Checked first: a scheduled event offers only the reminder, whatever the viewer's
            // access.
            video.liveStatus == LiveStatus.SCHEDULED -> Single.just(listOf(CallToAction.SetReminder(videoContext)))
            // A started live event needs no play state; otherwise a timecode above zero on an
            // unfinished video offers resuming, and a failed play-state request falls back to
            // starting.
            AccessController.canWatch(videoContext) ->
                if (video.liveStatus == LiveStatus.STARTED) Single.just(listOf(CallToAction.WatchLive()))
                else siteApiClient.video(video.id).playState()
                    .map<CallToAction> { if (it.timecode > 0 && !it.completed) CallToAction.ResumeWatching(videoContext) else CallToAction.StartWatching() }
                    .onErrorReturn { CallToAction.StartWatching() }
                    .map { listOf(it) }
            else -> GateAction.Factory(siteApiClient).from(AccessResult.AccessDenied.RequiresPurchase(videoContext)).map { gateAction ->
                val access = when {
                    gateAction is GateAction.Purchase -> CallToAction.Purchase(gateAction.itemContext, ProductAccessInfo(gateAction.product))
                    // Products of its own that the app does not sell are bought on the site.
                    video.productIds.orEmpty().any { it != Branded.productId } -> CallToAction.HowToWatch()
                    else -> CallToAction.Subscribe()
                }
                // Signing in comes after the unlock action and only when signed out; listOfNotNull
                // drops the null.
                listOfNotNull(access, CallToAction.Authenticate().takeIf { !VHXApplication.preferences.isLoggedIn })
            }
        }
    }
}
