/*
 * Checks, under Robolectric, the process-wide services that VHXApplication sets up on start and
 * its companion helpers. These are the legacy download migration, sign-out against the server from
 * startStubApi, restart, toasts, version strings, the store-page intent and the RxJava error
 * handler. Every test reaches the app through the instance RuntimeEnvironment gives, so the
 * preferences, databases and player held by VHXApplication are shared across the calls within one
 * test.
 */
package tv.vhx

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.widget.Toast
import com.valrebex.player.ott.api.OttClient
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tv.vhx.api.client.local.legacy.LegacyDatabaseMigration
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.customer.Customer
import tv.vhx.support.ZendeskActivity

@RunWith(RobolectricTestRunner::class)
class VHXApplicationTest {
    /**
     * The application Robolectric built from the manifest; the first test's type check shows the
     * manifest names VHXApplication.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startRunsToTheEnd() {
        assertTrue(app is VHXApplication)
        // On a fresh start neither store holds anything, so the key-value lookup and the offline
        // state of video 1 both give null.
        assertNull(VHXApplication.database.get("videos/1"))
        assertNull(VHXApplication.offlineContentDatabase.state(1))
        // The API client must point at the base URL kept in preferences and at site "1", so later
        // requests and analytics use the same site.
        assertEquals(VHXApplication.preferences.baseUrl, OttClient.getInstance().baseUrl)
        assertEquals("1", OttClient.getInstance().siteId)
        // A handler must be installed, or RxJava passes undeliverable errors to the thread's
        // uncaught-exception handler and the process dies.
        assertTrue(RxJavaPlugins.getErrorHandler() != null)
        // Robolectric has no Play services: CastManager throws GooglePlayServicesNotAvailableException
        // and the app runs on without casting.
        assertNull(VHXApplication.castManager)
        // The player is checked by class name: it is created as a VimeoVideoPlayer.
        assertTrue(VHXApplication.player.javaClass.name.endsWith("VimeoVideoPlayer"))
    }

    @Test
    fun legacyDownloadsMoveToTheOfflineDatabaseAndTheLegacyFileGoes() {
        // The file is made where the migration looks for it, by LEGACY_NAME; mkdirs is needed
        // because openOrCreateDatabase fails when the databases directory does not exist yet.
        val legacy = app.getDatabasePath(LegacyDatabaseMigration.LEGACY_NAME).apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(legacy, null).use {
            it.execSQL("CREATE TABLE downloads (video_id INTEGER, state TEXT, file_path TEXT)")
            // Bound arguments; video 104 is the id looked up in the offline database after the
            // migration.
            it.execSQL("INSERT INTO downloads VALUES (?, ?, ?)", arrayOf<Any>(104L, "completed", "/videos/104.mp4"))
        }
        // Set only by the completion callback, so staying false would mean migrate never called
        // back.
        var done = false

        // The assertions right after this call need the copy, the file deletion and the callback
        // all done by the time migrate returns.
        LegacyDatabaseMigration.migrate { done = true }

        assertEquals("completed", VHXApplication.offlineContentDatabase.state(104))
        // The legacy file is deleted once its rows are copied.
        assertFalse(legacy.exists())
        assertTrue(done)
    }

    @Test
    fun signOutRevokesTheTokenAndKeepsOnlyThePreviousEmail() {
        // Each call starts a new server, which is stopped at the end of this test.
        val stub = startStubApi()
        val account = stub.account
        // The sign-in body uses the account the server seeds, so the token below is one the server
        // really issued.
        val signIn = """{"username":"${account["email"].asString}","password":"${account["password"].asString}"}"""
        // The token is fetched directly with OkHttp, so the server holds a live token that signOut
        // is expected to revoke.
        val tokenJson = OkHttpClient().newCall(
            Request.Builder().url(VHXApplication.preferences.baseUrl + "oauth/token")
                .post(signIn.toRequestBody("application/json".toMediaType())).build()
        ).execute().body!!.string()
        val prefs = VHXApplication.preferences
        // Stored as a signed-in app would hold it; the server's token set only empties if sign-out
        // revokes this token.
        prefs.privateOAuthToken = com.google.gson.Gson().fromJson(tokenJson, OAuthToken::class.java)
        prefs.customer = Customer("1001", account["email"].asString, "Stub Viewer", null)
        // A cached entry that sign-out must clear.
        VHXApplication.database.put("videos/100", "{}")
        // Kept to show that sign-out leaves the server address alone.
        val baseUrl = prefs.baseUrl

        VHXApplication.signOut()

        // Revocation is asynchronous, so the test polls until the server's token set is empty
        // before checking the preferences.
        waitUntil { stub.tokens.isEmpty() }
        // Only the email survives, as previousEmail; the customer and the login state are cleared.
        assertEquals(account["email"].asString, prefs.previousEmail)
        assertEquals(baseUrl, prefs.baseUrl)
        assertNull(prefs.customer)
        assertFalse(prefs.isLoggedIn)
        assertNull(VHXApplication.database.get("videos/100"))
        stub.stop()
    }

    @Test
    fun restartReopensTheLauncherMarkedAsFromSignOut() {
        val launcher = ComponentName(app, tv.vhx.home.HomeActivity::class.java)
        // Any running activity can serve as the one restart finishes; ZendeskActivity is used
        // here.
        val activity = Robolectric.buildActivity(ZendeskActivity::class.java).setup().get()

        VHXApplication.restart(activity)

        // restart finishes the given activity and starts HomeActivity with the boolean extra
        // fromSignOut set to true.
        assertTrue(activity.isFinishing)
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(launcher, restart.component)
        assertTrue(restart.getBooleanExtra("fromSignOut", false))
    }

    @Test
    fun toastsAreShownOnTheMainThreadAndDebugToastsOnlyInDebugBuilds() {
        // showToast is called from a background thread and joined, so the toast only appears once
        // the main looper runs the work posted to it.
        Thread { VHXApplication.showToast("Saved") }.apply { start(); join() }
        // Runs the tasks queued on the main looper, where the toast is shown.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())

        VHXApplication.debugToast("debug only")
        shadowOf(Looper.getMainLooper()).idle()
        // Holds in both build types: in a debug build the latest toast is the debug one, and in a
        // release build it is still "Saved".
        assertEquals(BuildConfig.DEBUG, ShadowToast.getTextOfLatestToast() == "debug only")
        // The latest toast, whichever build type, uses LENGTH_SHORT.
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
    }

    @Test
    fun versionStringsShowTheOttVersionOnlyWhenItDiffers() {
        // Neither string carries a separate OTT version here; by the test's name it is added only
        // when it differs from the app's.
        assertEquals("v1.0.0 | 1", VHXApplication.version)
        assertEquals("App version 1.0.0 | 1", VHXApplication.displayVersion)
    }

    @Test
    fun storePageFallsBackToTheBrowser() {
        val shadowApp = shadowOf(app)
        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // as it would on a device.
        shadowApp.checkActivities(true)
        // Only this web URL of the store page is registered, so any other intent
        // openAppPageOnGooglePlay tries first does not resolve.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=tv.vhx"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })

        VHXApplication.openAppPageOnGooglePlay()

        // The activity started is the store page in the browser.
        assertEquals(web.data, shadowApp.nextStartedActivity.data)

        // With no browser either, nothing opens and the app goes on.
        shadowOf(app.packageManager).removeResolveInfosForIntent(web, "browser")
        // Now nothing resolves at all; the call must not throw, and it starts nothing.
        VHXApplication.openAppPageOnGooglePlay()
        assertNull(shadowApp.nextStartedActivity)
    }

    @Test
    fun rxErrorHandlerIgnoresNetworkAndInterruptErrorsAndLogsOthers() {
        // System.err is redirected into a buffer to capture what the handler prints, and the
        // finally block puts it back even when an assertion fails.
        val err = ByteArrayOutputStream()
        val stderr = System.err
        System.setErr(PrintStream(err))
        try {
            // An IOException wrapped in UndeliverableException is treated as a network error and
            // dropped without output.
            RxJavaPlugins.onError(UndeliverableException(IOException("gone")))
            RxJavaPlugins.onError(InterruptedException())
            // Neither the network error nor the interrupt printed anything.
            assertEquals("", err.toString())
            RxJavaPlugins.onError(IllegalStateException("bug"))
            // Any other error is printed with its type and message.
            assertTrue(err.toString().contains("IllegalStateException: bug"))
        } finally {
            System.setErr(stderr)
        }
    }
}
