package tv.vhx.home

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.ui.access.idle
import tv.vhx.ui.access.waitFor

fun launch(browsingEnabled: Boolean = true, data: Uri? = null): HomeActivity = launchController(browsingEnabled, data).get()

/**
 * Starts the activity the manifest names: the launcher's, HomeActivity, or the one that takes the
 * link [data].
 */
fun launchController(browsingEnabled: Boolean = true, data: Uri? = null): ActivityController<HomeActivity> {
    VHXApplication.preferences.isBrowsingEnabled = browsingEnabled
    val app = RuntimeEnvironment.getApplication()
    // With no link, the package's launcher intent. Resolving either intent through the package
    // manager runs whichever activity the manifest declares; the !! fails if none matches.
    val intent = data?.let { Intent(Intent.ACTION_VIEW, it) } ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
    // Unchecked cast: an activity of another class fails only later, where the result is used as
    // HomeActivity.
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(name) as Class<HomeActivity>, intent).setup()
}

/** A link opened while the app runs: HomeActivity is single-task, so it gets it as a new intent. */
fun ActivityController<HomeActivity>.open(link: String) {
    newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
}

/**
 * Two seconds of main-looper time, so the splash's delayed steps run.
 */
fun pastSplash() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

val HomeActivity.tabBar get() = supportFragmentManager.findFragmentById(R.id.home_tab_bar) as HomeTabBarFragment

/** Back, once the 500 ms that follow a commit are over. */
fun HomeActivity.back() {
    // Thread.sleep passes real time, not the looper's: 550 ms is the 500 ms plus a 50 ms margin.
    Thread.sleep(550)
    onBackPressed()
    idle()
}

/**
 * A view that is not VISIBLE hides the text of its whole subtree. Texts come in depth-first child
 * order.
 */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun Activity.texts() = texts(window.decorView)

/** The first view of type [T] in [root]. */
inline fun <reified T : View> find(root: View): T? = find(root, T::class.java)

fun <T : View> find(root: View, type: Class<T>): T? = when {
    type.isInstance(root) -> type.cast(root)
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), type) }
    else -> null
}

/** Waits for [condition], letting the main looper's clock run so that views lay out. */
fun waitForLayout(condition: () -> Boolean) = waitFor {
    // Each check first advances the looper 50 ms, so posted and delayed work runs between checks.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    condition()
}
