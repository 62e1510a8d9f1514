package tv.vhx.tv.home

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Starts the activity of the manifest's LEANBACK_LAUNCHER entry, TvHomeActivity. */
fun launchTvController(): ActivityController<TvHomeActivity> {
    val app = RuntimeEnvironment.getApplication()
    // The `!!` fails the launch at once if the manifest has no leanback launcher entry for this
    // package.
    val intent = app.packageManager.getLeanbackLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<TvHomeActivity>
    return Robolectric.buildActivity(type, intent).setup()
}

fun launchTv(): TvHomeActivity = launchTvController().get()

/** A link opened while the TV app runs: TvHomeActivity is single-task, so it gets it as a new intent. */
fun ActivityController<TvHomeActivity>.open(link: String) {
    newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
}

/**
 * `single()` throws if the home fragment is missing or was added twice.
 */
val TvHomeActivity.home get() = supportFragmentManager.fragments.filterIsInstance<TvHomeFragment>().single()

/** The screens of type [T] the activity shows. */
inline fun <reified T : Fragment> TvHomeActivity.shown(): List<T> = supportFragmentManager.fragments.filterIsInstance<T>().filter { it.isVisible }
