package tv.vhx.tv.home.settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.VHXApplication

@RunWith(RobolectricTestRunner::class)
class PreferenceTest {

    @Test
    fun settingsReadAndWriteTheAppsPreferences() {
        val continuousPlayback = Preference.ContinuousPlayback
        assertEquals("Autoplay next video", continuousPlayback.name)
        assertTrue(continuousPlayback.getValue())
        continuousPlayback.setValue(false)
        assertFalse(VHXApplication.preferences.getBoolean("continuous_playback", true))
        assertFalse(continuousPlayback.getValue())

        assertFalse(Preference.SignInOnly.getValue())
        Preference.SignInOnly.setValue(true)
        assertTrue(VHXApplication.preferences.getBoolean("disable_sign_up", false))

        // The failure list starts at its first value; picking an option stores that option's value.
        val failSubscription = Preference.FailSubscription
        assertEquals(listOf("None", "Network error", "Unknown error", "Payment required", "Not found"), failSubscription.options.map { it.name })
        assertEquals("none", failSubscription.getValue())
        val paymentRequired = failSubscription.options[3]
        paymentRequired.setValue(paymentRequired.getValue())
        assertEquals("payment_required_error", failSubscription.getValue())
        assertEquals("none", failSubscription.options[0].getValue())
    }
}
