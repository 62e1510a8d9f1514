package com.valrebex.player.chromecast

import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CastManagerTest {

    @Test(expected = GooglePlayServicesNotAvailableException::class)
    fun constructingWithoutPlayServicesThrows() {
        CastManager(RuntimeEnvironment.getApplication())
    }
}
