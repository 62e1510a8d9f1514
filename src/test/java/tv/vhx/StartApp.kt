package tv.vhx

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.home
import tv.vhx.util.Device

/**
 * The README's start command: boots the app from the manifest with the stand-in API server,
 * opens the launcher activity, saves target/start.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // A tablet run: -Dstart.qualifiers=sw800dp-w1280dp-h800dp-land (Robolectric's device qualifiers);
        // a TV run: -Dstart.tv, or any qualifiers with "television".
        val tvQualifiers = "w960dp-h540dp-land-television".takeIf { System.getProperty("start.tv") != null }
        (System.getProperty("start.qualifiers") ?: tvQualifiers)?.let { RuntimeEnvironment.setQualifiers(it) }
        val app = RuntimeEnvironment.getApplication()
        val stub = startStubApi()
        println("Started ${app.javaClass.name}; API at ${VHXApplication.preferences.baseUrl}")
        // A TV opens the manifest's LEANBACK_LAUNCHER activity.
        val launch = if (Device.isTv()) app.packageManager.getLeanbackLaunchIntentForPackage(app.packageName)
            else app.packageManager.getLaunchIntentForPackage(app.packageName)
        if (launch == null) {
            println("The manifest declares no launcher activity yet.")
            // The server is stopped before leaving, and the test passes with only the message.
            return stub.stop()
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        // Browsing is on unless -Dstart.welcome is given.
        VHXApplication.preferences.isBrowsingEnabled = System.getProperty("start.welcome") == null
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        // The TV splash stays 3 s and fades for 0.4 s.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(if (Device.isTv()) 4 else 3))
        // The server's answers come on other threads: the main looper takes them for two seconds.
        repeat(40) {
            // Sleeping lets the server threads deliver, and idle then runs what they posted.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A TV opens with the side menu beside the rows, where Leanback hides the rows' and cards' titles;
        // they show once the rows take the focus, as after the user's first Right: the screenshot is taken there.
        (activity as? TvHomeActivity)?.home?.startHeadersTransition(false)
        // This gives the headers transition one second to finish before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        val root = activity.window.decorView
        // A view not yet laid out has size 0, which createBitmap rejects, so 1 keeps the
        // screenshot from failing.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target directory must already exist, since the output stream does not create it.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
        printTexts(root)
        stub.stop()
    }

    private fun printTexts(view: View) {
        // A hidden or gone view skips its whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
