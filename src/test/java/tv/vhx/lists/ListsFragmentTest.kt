/*
 * Checks that ListsFragment's pager offers a Purchases tab only while the signed-in account has
 * purchases on the local server. The test changes the server's purchases and refreshes
 * permissions. It then calls onEnteredForeground so the fragment rebuilds its tabs, and polls with
 * waitFor because the update is asynchronous.
 */
package tv.vhx.lists

import androidx.viewpager2.widget.ViewPager2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.startStubApi
import tv.vhx.ui.access.hostActivity
import tv.vhx.ui.access.show
import tv.vhx.ui.access.signIn
import tv.vhx.ui.access.waitFor

@RunWith(RobolectricTestRunner::class)
class ListsFragmentTest {
    private val stub = startStubApi()

    @After
    fun stop() = stub.stop()

    @Test
    fun thePurchasesTabComesAndGoesWithTheAccountsPurchases() {
        val activity = hostActivity()
        signIn()
        val lists = ListsFragment()
        activity.show(lists)
        val pager = lists.requireView().findViewById<ViewPager2>(R.id.lists_view_pager)
        val adapter = pager.adapter as ListsPagerAdapter
        waitFor { lists.selectedTab == ListsPagerAdapter.Tab.MY_LIST }
        // indexOf returns -1 when the tab is absent.
        assertEquals(RecyclerView_NO_POSITION, adapter.indexOf(ListsPagerAdapter.Tab.PURCHASES))

        // A purchase made meanwhile shows on the next return to the foreground, and its tab is
        // chosen once, as the account has no subscription.
        stub.purchases["viewer@example.com"] = mutableSetOf(2L)
        // blockingGet waits for the permission refresh, so the following foreground call sees the
        // new purchase.
        AccessApiClient.updateUserPermissions().blockingGet()
        lists.onEnteredForeground()
        waitFor { lists.selectedTab == ListsPagerAdapter.Tab.PURCHASES }
        // The pager has three tabs with Purchases and two without.
        assertEquals(3, adapter.itemCount)

        stub.purchases.clear()
        lists.onEnteredForeground()
        waitFor { adapter.itemCount == 2 }
        assertEquals(RecyclerView_NO_POSITION, adapter.indexOf(ListsPagerAdapter.Tab.PURCHASES))
    }

    private companion object {
        const val RecyclerView_NO_POSITION = -1
    }
}
