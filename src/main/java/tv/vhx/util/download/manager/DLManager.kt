package tv.vhx.util.download.manager

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.Gson
import com.valrebex.player.ott.models.video.OttStreamProvider
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.home.NotificationBadgeManager
import tv.vhx.interactors.brand.BrandInteractor

/**
 * Keeps the offline downloads; on start, downloads cut short by the last exit are marked failed.
 * Downloads wait while the network may not be used for them: with "sync over Wi-Fi only", any
 * network but Wi-Fi.
 */
object DLManager {
    /**
     * Download toasts show only while the home screen is in front.
     */
    @Volatile
    var toastAllowed: Boolean = false

    /**
     * Forgets every download, as when another account signs in.
     */
    fun clearDownloads() {
        // Removes every row, whatever its state.
        VHXApplication.offlineContentDatabase.writableDatabase.execSQL("DELETE FROM downloads")
    }

    /**
     * Rows still "downloading" were cut short by the last exit, since no fetch survives the
     * process. Run this before any new download starts, or live downloads would be marked failed.
     */
    fun onCreate() {
        VHXApplication.offlineContentDatabase.writableDatabase
            .execSQL("UPDATE downloads SET state = ? WHERE state = ?", arrayOf("failed", "downloading"))
    }

    /**
     * Sets the downloads waiting or going again after the network or the Wi-Fi-only setting changed.
     */
    fun notifyConnectionOrSettingsChanged() {
        // When downloading is allowed, waiting rows go on; otherwise going rows wait. Completed
        // and failed rows are untouched.
        val (from, to) = if (mayDownload()) "waiting" to "downloading" else "downloading" to "waiting"
        VHXApplication.offlineContentDatabase.writableDatabase
            .execSQL("UPDATE downloads SET state = ? WHERE state = ?", arrayOf(to, from))
        startDownloads()
    }

    /**
     * Downloads the video again, as soon as the network allows.
     */
    fun reDownload(videoId: Long) {
        // A video with no row changes nothing.
        VHXApplication.offlineContentDatabase.writableDatabase.execSQL(
            "UPDATE downloads SET state = ? WHERE video_id = ?", arrayOf(if (mayDownload()) "downloading" else "waiting", videoId)
        )
        startDownloads()
    }

    /**
     * Fetches each going download: the video (kept for offline use) and its HLS file. A finished
     * one is completed, shows the Lists badge and, while allowed, a toast; a failed one is marked
     * failed.
     */
    private fun startDownloads() {
        val database = VHXApplication.offlineContentDatabase
        // The ids are read up front, so the cursor is closed before any fetch starts.
        database.readableDatabase.rawQuery("SELECT video_id FROM downloads WHERE state = ?", arrayOf("downloading")).use {
            generateSequence { if (it.moveToNext()) it.getLong(0) else null }.toList()
        }.forEach { videoId ->
            Single.fromCallable {
                // Blocks the io thread until the video's details arrive.
                val video = BrandInteractor.siteApiClient.video(videoId).get().blockingFirst()
                val file = File(VHXApplication.context.filesDir, "downloads/$videoId.m3u8").apply { parentFile?.mkdirs() }
                // A missing stream URL or response body throws, which marks the download failed.
                OkHttpClient().newCall(Request.Builder().url(OttStreamProvider(videoId).stream.url!!).build()).execute().use {
                    // A non-2xx response fails with its status code in the message.
                    check(it.isSuccessful) { "HTTP ${it.code}" }
                    file.writeBytes(it.body!!.bytes())
                }
                // The video's JSON is stored with the row, next to the saved file's path.
                database.put(videoId, "completed", file.path, Gson().toJson(video))
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeBy(onError = {
                database.put(videoId, "failed", null)
            }, onSuccess = {
                NotificationBadgeManager.updateShowBadgeForLibrary(refreshNotifications = true)
                if (toastAllowed) VHXApplication.showToast(R.string.lists_download_completed_toast)
            })
        }
    }

    /**
     * Stops the video's download and forgets it.
     */
    fun stop(videoId: Long) {
        // Removes the row whatever its state.
        VHXApplication.offlineContentDatabase.writableDatabase.delete("downloads", "video_id = ?", arrayOf(videoId.toString()))
    }

    @Suppress("DEPRECATION")
    private fun mayDownload(): Boolean {
        // Only TYPE_WIFI counts as Wi-Fi. With "sync over Wi-Fi only" on, any other connected
        // network does not allow downloading.
        val network = (VHXApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        return network?.isConnected == true &&
            (!VHXApplication.preferences.syncOverWifiOnly || network.type == ConnectivityManager.TYPE_WIFI)
    }
}
