package tv.vhx.tv.home

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** TvHomeActivity as the TV starts it: from the manifest's LEANBACK_LAUNCHER entry. */
fun launchTvController(): ActivityController<TvHomeActivity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLeanbackLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<TvHomeActivity>
    return Robolectric.buildActivity(type, intent).setup()
}

fun launchTv(): TvHomeActivity = launchTvController().get()
