/*
 * Declares the host's navigation steps (fragment navigation, asynchronous intents and dialogs) and
 * builds navigateTo on top of them. navigateTo maps each target to a fragment and a back-stack
 * tag, or, for the site target, to a view intent, and hands the result to navigateToFragment or
 * navigateToAsyncIntent. On TV, video and collection targets are first offered to tvDetailsFor,
 * and the phone mapping runs only when it returns null.
 */
package tv.vhx.navigation

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video
import tv.vhx.extension.stackTag
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Device
import tv.vhx.tvod.TvodDetailsFragment
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.video.VideoDetailsFragment
import tv.vhx.video.metadata.MetadataSearchFragment

/**
 * The host activity's navigation.
 */
interface NavigationController {
    /**
     * navigateTo passes the video, collection or product id as the tag, the fragment's stackTag
     * for gates and the class name for metadata search. It passes no tag for live events and TV
     * details screens.
     */
    fun navigateToFragment(destination: Fragment, fragmentTag: String? = null, overrideAnimations: IntArray? = null)

    /**
     * Starts the intent once it is resolved, as a file to open.
     */
    fun navigateToAsyncIntent(asyncIntent: Single<Intent>)

    fun showDialog(dialog: DialogFragment)

    /**
     * Opens the target's screen.
     */
    fun navigateTo(target: NavigationTarget) {
        // The return leaves navigateTo once a TV screen is chosen, so the when below never runs
        // for those targets. On TV, targets mapped to null open the same screens as on phones.
        if (Device.isTv()) tvDetailsFor(target)?.let { return navigateToFragment(it) }
        // Each NavigationTarget subclass has a branch here. Trailer opens the same video screen as
        // Video, with the TRAILER option.
        when (target) {
            is NavigationTarget.Video -> navigateToFragment(VideoDetailsFragment.newInstance(target.videoId, target.contextParent), target.videoId.toString())
            is NavigationTarget.Trailer ->
                navigateToFragment(VideoDetailsFragment.newInstance(target.videoId, target.contextParent, NavigationOptions.TRAILER), target.videoId.toString())
            is NavigationTarget.LiveEvent -> navigateToFragment(VideoDetailsFragment.newInstanceForLiveEvent(target.liveEventId, target.contextParent))
            is NavigationTarget.Collection -> navigateToFragment(CollectionDetailsFragment.newInstance(target.collectionId), target.collectionId.toString())
            is NavigationTarget.CollectionVideo ->
                navigateToFragment(CollectionDetailsFragment.newInstance(target.collectionId, target.videoId), target.collectionId.toString())
            is NavigationTarget.LiveVideo -> navigateToFragment(VideoDetailsFragment.newInstance(target.video.id, null), target.video.id.toString())
            is NavigationTarget.Product -> navigateToFragment(TvodDetailsFragment.newInstance(target.productId), target.productId.toString())
            is NavigationTarget.AuthGate -> AuthGateFragment.newInstance(target.firstStep).let { navigateToFragment(it, it.stackTag) }
            // SubscriptionGate and HowToWatch are objects, so they match by equality without is.
            NavigationTarget.SubscriptionGate -> SubscriptionGateFragment().let { navigateToFragment(it, it.stackTag) }
            is NavigationTarget.TvodGate -> TvodGateFragment.newInstance(target.itemContext, target.screen).let { navigateToFragment(it, it.stackTag) }
            is NavigationTarget.MetadataSearch ->
                navigateToFragment(MetadataSearchFragment.newInstance(target.metadata.queryKey, target.metadata.queryValue), MetadataSearchFragment::class.java.name)
            // The site address comes from a string resource and is wrapped in an already-resolved
            // Single to fit navigateToAsyncIntent.
            NavigationTarget.HowToWatch -> navigateToAsyncIntent(Single.just(Intent(Intent.ACTION_VIEW, Uri.parse(VHXApplication.getString(R.string.brand_site_url)))))
        }
    }

    /**
     * On TV, videos and collections open in the TV details screen; null for the other targets.
     */
    private fun tvDetailsFor(target: NavigationTarget): Fragment? = when (target) {
        is NavigationTarget.Video -> TvItemDetailsFragment.newInstance(ItemContext(Video(target.videoId, null, null, null), target.contextParent))
        is NavigationTarget.LiveVideo -> TvItemDetailsFragment.newInstance(ItemContext(Video(target.video.id, target.video.title, null, null)))
        is NavigationTarget.Collection -> TvItemDetailsFragment.newInstance(ItemContext(Collection(target.collectionId), target.contextParent))
        is NavigationTarget.CollectionVideo -> TvItemDetailsFragment.newInstanceForDeepLink(target.collectionId, target.videoId, target.contextParent)
        else -> null
    }
}
