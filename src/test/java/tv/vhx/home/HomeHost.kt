package tv.vhx.home

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.vhx.VHXApplication
import tv.vhx.ui.access.idle

/**
 * HomeActivity as a user starts it: from the manifest's launcher entry.
 */
fun launchHome(browsingEnabled: Boolean = true): HomeActivity {
    VHXApplication.preferences.isBrowsingEnabled = browsingEnabled
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<HomeActivity>
    return Robolectric.buildActivity(type, intent).setup().get()
}

fun pastSplash() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

/** Back, once the 500 ms that follow a commit are over. */
fun HomeActivity.back() {
    Thread.sleep(550)
    onBackPressed()
    idle()
}

/** The texts shown under [view], in layout order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun Activity.texts() = texts(window.decorView)
