/*
 * Checks AnalyticsClient against the server from startStubApi, whose events list collects each
 * analytics event posted to it. The tests cover three behaviours: a repeated screen event is
 * dropped, player events take fields from the last video-detail screen event, and identify reports
 * a created account once. Sending is asynchronous, so each test polls with waitUntil and then
 * sleeps briefly, letting any unwanted extra event arrive before the events are counted.
 */
package tv.vhx.api.analytics

import android.os.Looper
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.ott.models.video.OttStreamProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.VHXApplication
import tv.vhx.api.models.customer.Customer
import tv.vhx.startStubApi
import tv.vhx.waitUntil

@RunWith(RobolectricTestRunner::class)
class AnalyticsClientTest {
    /**
     * A new server for each test, stopped after each one by stop().
     */
    private val stub = startStubApi()

    @After
    fun stop() = stub.stop()

    @Test
    fun aRepeatedScreenEventIsDroppedAndANewOneSent() {
        AnalyticsClient.sendScreenEvent(Screen.COLLECTION_DETAIL, collectionId = 10L)
        // The same screen and collection id as the event before, so it is dropped; the SEARCH
        // event differs and is sent.
        AnalyticsClient.sendScreenEvent(Screen.COLLECTION_DETAIL, collectionId = 10L)
        AnalyticsClient.sendScreenEvent(Screen.SEARCH)

        waitUntil { stub.events.size == 2 }
        // Gives a stray third event time to arrive, so the exact count of 2 below means something.
        Thread.sleep(300)
        // Sorted because the two posts may reach the server in either order.
        val screens = stub.events.map { it["screen"].asString }.sorted()
        assertEquals(listOf("collection_detail", "search"), screens)
        assertEquals(2, stub.events.size)
        val collection = stub.events.first { it["screen"].asString == "collection_detail" }
        assertEquals("screen", collection["action"].asString)
        assertEquals(10L, collection["collection_id"].asLong)
    }

    @Test
    fun theAppsPlayerEventsAreEnrichedWithTheLastVideoDetailScreen() {
        // Records the video-detail context: collection 11, video 101, product 2.
        AnalyticsClient.sendScreenEvent(Screen.VIDEO_DETAIL, collectionId = 11L, videoId = 101L, productId = 2L)
        // Playback of video 101 through the app's player is what produces the play event.
        VHXApplication.player.loadVideo(PlaybackInfo.Builder(OttStreamProvider(101L), null).setVideoId(101L).build())

        waitUntil {
            // The player posts its work to the main looper, so the looper is drained on every
            // poll.
            shadowOf(Looper.getMainLooper()).idle()
            stub.events.any { it["action"].asString == "play" }
        }
        val play = stub.events.first { it["action"].asString == "play" }
        // The collection and product ids come from the screen event above; the site id is the
        // client's site "1".
        assertEquals(11L, play["collection_id"].asLong)
        assertEquals(2L, play["product_id"].asLong)
        assertEquals(1L, play["site_id"].asLong)
        assertEquals("The Long Road: Episode 1", play["video_title"].asString)
        assertEquals("The Long Road", play["collection_title"].asString)
        assertEquals("v1.0.0", play["platform_version"].asString)
        assertTrue(play.has("device_id"))
    }

    @Test
    fun identifyReportsACreatedAccountOnceAndOnlyForAValidUserId() {
        // With customer id 7, identify sends nothing and leaves the flag set; by the test's name
        // this id is not a valid user id.
        VHXApplication.preferences.customer = Customer("7", "viewer@example.com", "Viewer", null)
        AnalyticsClient.hasCreatedAccount = true
        AnalyticsClient.identify()
        assertTrue(AnalyticsClient.hasCreatedAccount)

        VHXApplication.preferences.customer = Customer("1001", "viewer@example.com", "Viewer", null)
        // With id 1001, the first call sends account_created and clears the flag, so the second
        // call finds it false and sends nothing.
        AnalyticsClient.identify()
        AnalyticsClient.identify()

        assertFalse(AnalyticsClient.hasCreatedAccount)
        waitUntil { stub.events.isNotEmpty() }
        Thread.sleep(300)
        // A single event after the pause shows that neither the id-7 call nor the repeated call
        // sent anything.
        assertEquals(listOf("account_created"), stub.events.map { it["action"].asString })
        assertEquals("account_creation", stub.events[0]["screen"].asString)
        assertEquals("viewer@example.com", stub.events[0]["user_email"].asString)
    }
}
