/*
 * Tests the TVOD purchase gate for product 2 in a plain host activity. It drives the phone bottom
 * sheet's buy button or, with the leanback feature on, the TV picker. Each case first sets the
 * sign-in state, PlayStore's next answer, a stored receipt or the stub's purchases, then shows the
 * gate and watches its child step fragments. A paid, already-owned or resumed purchase reaches
 * SuccessStepFragment, and for a paid one the gate later closes. An unpaid purchase or an item
 * that cannot be loaded leaves the gate open.
 */
package tv.vhx.ui.access

import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.leanback.widget.VerticalGridView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.billing.PlayStore
import tv.vhx.billing.ReceiptData
import tv.vhx.startStubApi
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.subscription.stepviews.SuccessStepFragment

@RunWith(RobolectricTestRunner::class)
class TvodGateFragmentTest {
    private val stub = startStubApi()
    private val activity = hostActivity()
    /**
     * One gate per test. The same instance is shown and later looked for in the fragment manager.
     */
    private val gate = TvodGateFragment.newInstance(ItemContext(OTTProduct(2, "Night Harbour")), Screen.PRODUCT_DETAIL)

    @After
    fun stop() = stub.stop()

    /**
     * The gate shows its steps as child fragments, so step changes are checked here.
     */
    private val steps get() = gate.childFragmentManager.fragments

    private fun gateIsOpen() = activity.supportFragmentManager.fragments.contains(gate)

    /** The phone picker's buy button, once the bottom sheet has loaded the product. */
    private fun tapBuyInTheSheet() {
        // The buy button exists only once the sheet has loaded the product, so the test waits for
        // it before clicking.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.buy_button) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buy_button).performClick()
    }

    @Test
    fun anAnonymousBuyerSignsUpFirstAndAnUnpaidPurchaseLeavesTheGateOpen() {
        activity.show(gate)
        tapBuyInTheSheet()
        idle()
        activity.signInThroughGate("buyer@example.com", "buyer-password")
        // A guest's buy tap first opens the auth gate, and signing in as the buyer closes it.
        waitFor { activity.supportFragmentManager.fragments.none { it is AuthGateFragment } }

        // The gate keeps the buy choice for product 2.
        assertEquals(BuyInfo("tvod_2_buy", 2), gate.buyInfo)
        waitFor { stub.events.any { it["action"]?.asString == "purchase_started" } }
        // Real time plus idling gives any billing callback room to arrive. No paid answer was
        // queued in this test, so no receipt, association step, success step or stub purchase
        // should appear.
        Thread.sleep(500)
        idle()
        assertTrue(gateIsOpen())
        assertNull(VHXApplication.preferences.unsentReceiptData)
        assertTrue(steps.none { it is ReceiptAssociationStepFragment || it is SuccessStepFragment })
        assertEquals(null, stub.purchases["buyer@example.com"])
    }

    @Test
    fun aPaidPurchaseIsAssociatedWithTheAccountThenSucceedsAndCloses() {
        signIn()
        PlayStore.answerNextPurchasePaid("paid-token")
        activity.show(gate)
        tapBuyInTheSheet()
        waitFor { steps.any { it is SuccessStepFragment } }

        // The paid receipt was associated with the signed-in account: the stub records product 2
        // and the stored receipt is cleared.
        assertEquals(setOf(2L), stub.purchases["viewer@example.com"])
        assertNull(VHXApplication.preferences.unsentReceiptData)
        // Four seconds of looper time let the success step close the gate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertFalse(gateIsOpen())
    }

    @Test
    fun anAlreadyUnlockedProductSkipsBilling() {
        signIn()
        stub.purchases["viewer@example.com"] = mutableSetOf(2L)
        PlayStore.answerNextPurchasePaid("would-be-paid")
        activity.show(gate)
        tapBuyInTheSheet()
        waitFor { steps.any { it is SuccessStepFragment } }

        assertNull(VHXApplication.preferences.unsentReceiptData)
        // The stub already lists product 2, so success comes without a receipt association step,
        // and the queued paid answer leaves no receipt stored.
        assertTrue(steps.none { it is ReceiptAssociationStepFragment })
    }

    @Test
    fun aStoredUnsentReceiptResumesAtTheFirstStep() {
        signIn()
        VHXApplication.preferences.unsentReceiptData = ReceiptData("tvod_2_rent", 2, "earlier-token")
        // The unsent receipt is picked up as soon as the gate shows, with no tap, and is
        // associated so that the stub records product 2.
        activity.show(gate)
        waitFor { steps.any { it is SuccessStepFragment } }
        assertEquals(setOf(2L), stub.purchases["viewer@example.com"])
    }

    @Test
    fun anItemToOpenThatCannotBeLoadedLeavesTheGateOpenAndSaysSo() {
        activity.show(gate)
        // Posts the close-and-navigate event as a step would. The item cannot be loaded, so a
        // connection-error toast shows and the gate stays open.
        gate.childFragmentManager.setFragmentResult("GateFragment.stepEvent", bundleOf("GateFragment.stepEvent" to "GateFragment.closeAndNavigateToItem"))
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.general_errors_generic_check_connection_error), ShadowToast.getTextOfLatestToast())
        assertTrue(gateIsOpen())
    }

    @Test
    fun onTvThePickerShowsTheProductItsOffersAndSignIn() {
        // Turning on the leanback feature makes the gate show the TV picker.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        activity.show(gate)
        // Waits until the product grid has three children.
        waitFor { (activity.findViewById<VerticalGridView>(R.id.tv_purchase_product_grid)?.childCount ?: 0) == 3 }

        assertEquals("Night Harbour", activity.findViewById<TextView>(R.id.product_title).text)
        assertEquals("3 items", activity.findViewById<TextView>(R.id.product_items).text)
        assertEquals("Buy $9.99", activity.findViewById<TextView>(R.id.buy_button).text)
        assertEquals("Rent $3.99", activity.findViewById<TextView>(R.id.rent_button).text)
        // The header shows the title, the item count and both prices, and the terms start with the
        // rental window.
        assertTrue(activity.findViewById<TextView>(R.id.terms_of_service).text.startsWith("Rentals can be watched for 2 days."))

        // The parent of the more-options label is what gets clicked, and it opens the auth gate
        // for sign-in.
        activity.findViewById<View>(R.id.more_options_label).let { (it.parent as View).performClick() }
        idle()
        assertTrue(activity.supportFragmentManager.fragments.any { it is AuthGateFragment })
    }
}
