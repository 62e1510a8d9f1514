/*
 * Asks CallToActionFactory which call-to-actions a video gets, using videos fetched from the
 * server that startStubApi starts, and compares only the classes returned, in order. Every check
 * goes through video(id), which blocks on the site API client, and then actionsFor, which wraps
 * the video in an ItemContext and blocks on the factory's single result. The signed-in test stores
 * an OAuth token in preferences and refreshes permissions before asking. For that reason stop
 * signs out and stops the server after every test, so the session cannot carry into the next one.
 */
package tv.vhx.ui.item.action

import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.video.Video
import tv.vhx.startStubApi
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * Which call-to-actions a video gets, from the stand-in server's catalogue and play states.
 */
@RunWith(RobolectricTestRunner::class)
class CallToActionFactoryTest {
    /**
     * Started when the test instance is constructed, so each test gets its own server, which stop
     * shuts down.
     */
    private val stub = startStubApi()
    private val api = VimeoOTTApiClient.SiteApiClient()

    @After
    fun stop() {
        AccessApiClient.onSignOut()
        stub.stop()
    }

    private fun actionsFor(video: OttVideo) = CallToActionFactory.from(ItemContext(video), api).blockingGet()

    private fun video(id: Long): Video = api.video(id).get().blockingFirst()

    @Test
    fun anonymousViewersWatchFreeVideosAndAreOfferedTheWayToUnlockTheOthers() {
        // Video 100 yields a single StartWatching and no sign-in prompt, even for an anonymous
        // viewer.
        assertEquals(listOf(CallToAction.StartWatching::class), actionsFor(video(100)).map { it::class })

        // A product sold in the app is bought through its gate, with the product as the parent.
        val locked = actionsFor(video(104))
        assertEquals(listOf(CallToAction.Purchase::class, CallToAction.Authenticate::class), locked.map { it::class })
        val purchase = locked.first() as CallToAction.Purchase
        // The purchase's item context gets product 2 as its parent, the same id as the product in
        // its access info.
        assertEquals(ContextParent.Product(2), purchase.itemContext.parent)
        assertEquals(2L, purchase.productAccessInfo.product.id)

        assertEquals(listOf(CallToAction.Subscribe::class, CallToAction.Authenticate::class), actionsFor(video(102)).map { it::class })
    }

    @Test
    fun liveEventsOfferToWatchLiveOrAReminderBeforeTheyStart() {
        assertEquals(listOf(CallToAction.WatchLive::class), actionsFor(video(105)).map { it::class })
        // Only the live status differs from the fetched video, so the change from WatchLive to
        // SetReminder comes from that field alone.
        val scheduled = video(105).copy(liveStatus = LiveStatus.SCHEDULED)
        assertEquals(listOf(CallToAction.SetReminder::class), actionsFor(scheduled).map { it::class })
    }

    @Test
    fun aSubscriberResumesWhereTheyLeftOffAndStartsOverOnceFinished() {
        val token = RestClient.getApiServicesV2().signIn(mapOf("username" to "viewer@example.com", "password" to "stub-password")).blockingGet()
        VHXApplication.preferences.privateOAuthToken = OAuthToken(token.accessToken, token.refreshToken)
        // Granting purchase 1 on the server is not enough by itself: updateUserPermissions must
        // finish so the client sees the new access before actionsFor runs.
        stub.purchases["viewer@example.com"] = mutableSetOf(1L)
        AccessApiClient.updateUserPermissions().blockingGet()

        assertEquals(listOf(CallToAction.StartWatching::class), actionsFor(video(102)).map { it::class })
        // A partial play state turns StartWatching into ResumeWatching. Once both arguments are
        // equal the video counts as finished, and the result goes back to StartWatching.
        api.video(102).updatePlayState(20, 50).blockingAwait()
        assertEquals(listOf(CallToAction.ResumeWatching::class), actionsFor(video(102)).map { it::class })
        api.video(102).updatePlayState(50, 50).blockingAwait()
        assertEquals(listOf(CallToAction.StartWatching::class), actionsFor(video(102)).map { it::class })
    }
}
