/*
 * Starts the app process and serves as a static access point for shared services. onCreate stores
 * the instance and stops early if required splits are missing. Otherwise init builds the two
 * databases, runs the legacy migration, configures the OTT client, download manager and Rx error
 * handler, then an optional cast manager and one video player bound to an off-screen layout. The
 * companion object exposes these through lateinit fields and getters that read through the stored
 * instance, so touching context, res, preferences, database or player before onCreate fails. It
 * also holds helpers for resources, toasts, restarts, sign-out, store links and version strings.
 */
package tv.vhx

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.Toast
import androidx.annotation.BoolRes
import androidx.annotation.ColorRes
import androidx.annotation.IntegerRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.multidex.MultiDexApplication
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory
import com.valrebex.player.chromecast.CastManager
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.ott.api.OttClient
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.rxkotlin.subscribeBy
import java.io.IOException
import java.net.SocketException
import java.util.Locale
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.OttCacheDatabase
import tv.vhx.api.client.local.OttOfflineContentDatabase
import tv.vhx.api.client.local.legacy.LegacyDatabaseMigration
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.client.remote.interceptors.VimeoOttHeadersInterceptor
import tv.vhx.controllers.UserController
import tv.vhx.extension.debugLog
import tv.vhx.firebase.VHXFirebaseMessagingService
import tv.vhx.support.ZendeskActivity
import tv.vhx.support.ZendeskTabletActivity
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.versioning.AppVersionChecker

@Suppress("unused")
class VHXApplication : MultiDexApplication() {

    companion object {

        /**
         * Case-insensitive match on the build flavor, fixed when the class loads; a flavor named
         * "UniversalRelease" gives true.
         */
        val isUniversal: Boolean = BuildConfig.FLAVOR.contains("universal", true)

        /**
         * Set as the first step of onCreate; every context-based member below reads through it.
         */
        private lateinit var instance: VHXApplication

        val context: Context
            get() = instance.applicationContext

        /**
         * Assigned in init, like offlineContentDatabase; reading either earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var database : OttCacheDatabase

        lateinit var offlineContentDatabase : OttOfflineContentDatabase

        /**
         * Resolved once on first use and then reused; needs instance to be set already.
         */
        val res: Resources by lazy { context.resources }

        /**
         * Only this class can assign it, which happens once in init.
         */
        lateinit var player : VimeoVideoPlayer
            private set

        /**
         * Stays null when Google Play Services is unavailable, and that null is handed to the
         * player as well.
         */
        var castManager : CastManager? = null
            private set

        /**
         * Calls Preferences.with on every access; no wrapper is stored in this class.
         */
        val preferences : Preferences
            get() = Preferences.with(context)

        /**
         * Bound to the main looper so the toast helpers below can be called from any thread.
         */
        val uiHandler = Handler(Looper.getMainLooper())

        /**
         * Renamed on the JVM because the property above already generates a getUiHandler() method,
         * and two methods with the same signature would clash.
         */
        @JvmName("uiHandler")
        fun getUiHandler() = uiHandler

        val isUsingQaServer
            get() = preferences.isQaSettingsEnabled

        fun getColor(@ColorRes resId : Int) = ContextCompat.getColor(context, resId)

        fun getInt(@IntegerRes resId : Int) = res.getInteger(resId)

        fun getBoolean(@BoolRes resId : Int) = res.getBoolean(resId)

        fun getString(@StringRes resId : Int): String {
            return res.getString(resId)
        }

        /**
         * Selects the plural form for quantity alone, so 1 picks the "one" form and 3 the "other"
         * form in English.
         */
        fun getQuantityString(quantity : Int, @PluralsRes pluralsResId: Int): String {
            return res.getQuantityString(pluralsResId, quantity)
        }

        /**
         * The format resource receives two arguments, the number and then the chosen plural word:
         * a "%1$d %2$s" format with quantity 3 and an "other" form of "episodes" yields "3
         * episodes".
         */
        fun getQuantityString(@StringRes formatResId : Int, quantity: Int, @PluralsRes pluralsResId: Int): String {
            return res.getString(formatResId, quantity, res.getQuantityString(pluralsResId, quantity))
        }

        /**
         * Same two arguments as above, but with a raw format string formatted under Locale.US so
         * digits are not localized.
         */
        fun getQuantityString(format : String, quantity: Int, @PluralsRes pluralsResId: Int): String {
            return String.format(Locale.US, format, quantity, res.getQuantityString(pluralsResId, quantity))
        }

        /**
         * Order matters: the email is read before clearAll wipes preferences so it can be written
         * back as previousEmail afterwards. The token revoke runs asynchronously and only its
         * error path is handled.
         */
        fun signOut() {
            // Revoke the token
            AccessApiClient.revokeToken().subscribeBy(
                onError = { revokeTokenErrorHandler(it) }
            )

            // Captured here because clearAll below erases it.
            val userEmail = preferences.userEmail

            RestClient.reset()
            UserController.withUserApiClient( action = { userApiClientAction(it) })

            VHXApplication.preferences.clearAll()

            // Let the tokenProvider know that it can reset its state
            AccessApiClient.onSignOut()

            // Delete OTT caches for videos, playlist, channel, sites, user, filters, tokens, etc
            VimeoOTTApiClient.clearLocalStorage(false)

            // Clear the stored customer item in shared prefs
            VHXApplication.preferences.customer = null

            // Save previous identifier email to automatically fill in sign in form
            VHXApplication.preferences.previousEmail = userEmail

            // Register push token with api server.
            VHXFirebaseMessagingService.sendRegistrationTokenToBackend()

            // Reset the analytics services
            AnalyticsClient.reset()
        }

        /**
         * On TV the leanback launcher entry is preferred, and the normal launcher intent is the
         * fallback; the relaunch carries fromSignOut=true and CLEAR_TOP so the launcher activity
         * sits on top of the stack.
         */
        fun restart(fromActivity: Activity) {
            val packageManager = fromActivity.packageManager
            val launchIntent = if (Device.isTv()) packageManager.getLeanbackLaunchIntentForPackage(fromActivity.packageName) else null
            val restartIntent = (launchIntent ?: packageManager.getLaunchIntentForPackage(fromActivity.packageName))?.apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("fromSignOut", true)
            }
            fromActivity.finish()
            fromActivity.startActivity(restartIntent)
        }

        /**
         * Starts a fresh task rooted at the launcher activity, then ends the process with exit
         * code 0, so all companion state is rebuilt on relaunch. If no launch intent or component
         * is found, nothing happens and the process keeps running.
         */
        fun fullRestart(context: Context) {
            val packageManager = context.packageManager
            val restartIntent = packageManager.getLaunchIntentForPackage(context.packageName)
            restartIntent?.component?.let {
                context.startActivity(Intent.makeRestartActivityTask(it))
                Runtime.getRuntime().exit(0)
            }
        }

        /**
         * Does nothing in release builds; in debug builds the toast is posted to the main thread.
         */
        fun debugToast(message : String, duration : Int = Toast.LENGTH_SHORT) {
            if (BuildConfig.DEBUG) {
                uiHandler.post { Toast.makeText(VHXApplication.context, message, duration).show() }
            }
        }

        /**
         * Posted to the main looper so callers on background threads can show toasts.
         */
        fun showToast(message : String) {
            uiHandler.post { Toast.makeText(VHXApplication.context, message, Toast.LENGTH_SHORT).show() }
        }

        fun showToast(@StringRes messageRes : Int) {
            uiHandler.post { Toast.makeText(VHXApplication.context, messageRes, Toast.LENGTH_SHORT).show() }
        }

        /**
         * Phones get ZendeskActivity and every other device type gets the tablet variant. Any
         * exception while starting it is swallowed and nothing else is opened.
         */
        fun openZendeskActivityOrEmail(context: Context) {
            try {
                context.startActivity(when (Device.type) {
                    Device.Type.PHONE -> Intent(context, ZendeskActivity::class.java)
                    else -> Intent(context, ZendeskTabletActivity::class.java)
                })
            }
            catch (e : Exception) {
                // The support screen could not be opened; ignore
            }
        }

        fun openAppPageOnGooglePlay() {

            // The market: scheme is handled by the Play Store app when one is installed.
            val uri: Uri = "market://details?id=${context.packageName}".toUri()

            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                // NEW_TASK is needed because the application context, not an activity, starts the
                // intent; NO_HISTORY keeps the store page off the back stack.
                addFlags((
                        Intent.FLAG_ACTIVITY_NO_HISTORY or
                                Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT))
            }

            // Devices without the store app fall back to the web page; with no browser either,
            // nothing opens.
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                //opens play store for your app in browser if play store app is not found on your device.
                try {
                    // The web fallback also needs NEW_TASK because it is started from the
                    // application context.
                    context.startActivity(Intent(Intent.ACTION_VIEW,
                        "http://play.google.com/store/apps/details?id=${context.packageName}".toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: ActivityNotFoundException) {
                }
            }
        }

        /**
         * Formats as "v" plus combinedVersionName, a pipe, then the numeric version code.
         */
        val version: String
        get() = "v${combinedVersionName} | ${BuildConfig.VERSION_CODE}"

        val displayVersion: String
            get() = "${getString(R.string.settings_app_version_title_text)} ${combinedVersionName}" +
                " | ${BuildConfig.VERSION_CODE}"

        /**
         * Cuts the name at the first hyphen, so "X-beta" becomes "X". A name with no hyphen (index
         * -1) or one that starts with a hyphen (index 0) is returned whole.
         */
        val versionName: String
            get() = if(BuildConfig.VERSION_NAME.indexOf("-", ignoreCase = false) <= 0) BuildConfig.VERSION_NAME
                    else BuildConfig.VERSION_NAME.substring(0, BuildConfig.VERSION_NAME.indexOf("-", ignoreCase = false))

        /**
         * Shows the OTT version once when both values match, otherwise "versionName (ottVersion)".
         */
        private val combinedVersionName: String
        get() = if(Branded.ottVersion == versionName) Branded.ottVersion
        else "${versionName} (${Branded.ottVersion})"

        /**
         * Evaluated on first read and then cached for the life of the process.
         */
        val wasInstalledFromAmazon: Boolean by lazy { wasInstalledFromAmazonInitializer() }

        /**
         * Guards init against running twice in the same process.
         */
        private var initialized = false
    }

    /**
     * Any exception from starting a foreground service is logged and turned into a null result
     * instead of propagating to the caller.
     */
    override fun startForegroundService(service: Intent?): ComponentName? {
        return try { super.startForegroundService(service) }
        catch (e: Exception) {
            AnalyticsClient.logException(e)
            null
        }
    }

    override fun onCreate() {
        instance = this
        // The Play Core missing-splits check runs before super.onCreate. When it disables the app,
        // init is skipped and every lateinit field stays unset.
        val missingSplitsManager = MissingSplitsManagerFactory.create(this)
        if (missingSplitsManager.disableAppIfMissingRequiredSplits()) {
            // Required splits are missing and the app has been disabled
            return
        }
        super.onCreate()
        init()
    }

    /**
     * Databases are created before the legacy migration and the OTT client setup. The player is
     * built last so it can receive the castManager result.
     */
    private fun init() {
        if (initialized) {
            return
        }
        initialized = true

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        offlineContentDatabase = OttOfflineContentDatabase.create(this)
        database = OttCacheDatabase.create(this)

        LegacyDatabaseMigration.migrate()

        AnalyticsClient.initLibraries()

        // The token provider is passed as a function reference rather than a token value, and the
        // base URL comes from stored preferences.
        OttClient.init(
                accessTokenProvider = ::accessTokenProvider,
                siteId = Branded.siteId.toString(),
                baseUrl = preferences.baseUrl,
                apiService = RestClient.getApiServicesV2(),
                xOttHeader = VimeoOttHeadersInterceptor.xOttHeaderValue
        )
        OttClient.getInstance().userAgent = VimeoOttHeadersInterceptor.vimeoOttUserAgent
        // Uses the user id already stored in preferences from an earlier session.
        OttClient.getInstance().setOttUserId(preferences.userId)

        AppVersionChecker.checkStoreAppVersion()

        // OTT Preferences
        preferences.updatePreferenceValues()

        // Register push token with api server.
        VHXFirebaseMessagingService.sendRegistrationTokenToBackend()

        // Init download manager
        DLManager.onCreate()

        // Handle Reactive Extensions errors
        setupReactiveExtensions()

        // CAST
        try {
            // The constructor throws when Play Services is missing; castManager then stays null.
            castManager = CastManager(this)
        } catch (ex: GooglePlayServicesNotAvailableException) {
            debugLog("Can't start CastManager. Reason: Google Services not available.")
        }

        // Create a hidden view so that the player can present dialogs without crashing
        val frameLayout = FrameLayout(applicationContext)
        // The layout has a zero-by-zero size and is not added to any window here.
        frameLayout.layoutParams = FrameLayout.LayoutParams(0, 0)
        player = VimeoVideoPlayer(applicationContext, frameLayout)
        player.setVimeoAnalyticsListener(AnalyticsClient.vimeoAnalyticsListener)
        player.setCastManager(castManager)
        player.setShouldLoop(preferences.loopVideos)
    }

    private fun setupReactiveExtensions() {
        // RxJava wraps errors that arrive after a subscriber is disposed in
        // UndeliverableException, so the cause is unwrapped before it is classified.
        RxJavaPlugins.setErrorHandler { throwable: Throwable? ->
            var error = if (throwable is UndeliverableException) {
                throwable.cause ?: throwable
            } else {
                throwable
            }
            if ((error is IOException) || (error is SocketException)) {
                // fine, irrelevant network problem or API that throws on cancellation
                return@setErrorHandler
            }
            if (error is InterruptedException) {
                // fine, some blocking code was interrupted by a dispose call
                return@setErrorHandler
            }

            // Any other error is reported and printed rather than rethrown, so this handler does
            // not crash the process.
            error?.let { AnalyticsClient.logUndeliveredException(it) }
            error?.printStackTrace()
        }
    }

    enum class StoreType(val value: String) {
        GOOGLE("google"),
        AMAZON("amazon");

        companion object {
            /**
             * GOOGLE is chosen only when the device is not a Fire TV and the installer does not
             * start with "com.amazon"; either condition alone selects AMAZON.
             */
            fun inferStoreType(): StoreType =
                if (!Device.isFireTv() && !wasInstalledByAmazonInstaller()) {
                    GOOGLE
                } else {
                    AMAZON
                }

            private fun wasInstalledByAmazonInstaller(): Boolean {
                val installingPackageName =
                    context.packageManager.getInstallerPackageName(context.packageName)
                // A null installer name, as with an adb install, counts as not Amazon.
                return installingPackageName?.startsWith("com.amazon") ?: false
            }
        }
    }
}
