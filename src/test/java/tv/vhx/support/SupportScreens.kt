package tv.vhx.support

import android.app.Activity
import android.os.Looper
import java.time.Duration
import java.util.concurrent.locks.LockSupport
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tv.vhx.VHXApplication

/** Opens the support screen as the app does, from another activity; a phone gets ZendeskActivity. */
fun openSupport(): ActivityController<ZendeskActivity> {
    // A plain activity starts the support screen through the app's own routing, and the class to
    // build is read back from the intent it starts.
    val settings = Robolectric.buildActivity(Activity::class.java).setup().get()
    VHXApplication.openZendeskActivityOrEmail(settings)
    val intent = shadowOf(settings).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<ZendeskActivity>, intent).setup()
}

/**
 * Runs the main looper until [condition] holds: the Zendesk stand-in answers on it. Parks in real
 * time, which Robolectric's clock does not stand in for, so that the server has time to answer.
 */
fun idleUntil(condition: () -> Boolean) {
    // 500 rounds of 20 ms looper time plus a 20 ms real park: about 10 s of real waiting before
    // the timeout.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        LockSupport.parkNanos(20_000_000)
    }
    throw AssertionError("timed out")
}
