package tv.vhx.util.download.manager

import android.content.Context
import android.net.ConnectivityManager
import tv.vhx.VHXApplication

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
        VHXApplication.offlineContentDatabase.writableDatabase.execSQL("DELETE FROM downloads")
    }

    fun onCreate() {
        VHXApplication.offlineContentDatabase.writableDatabase
            .execSQL("UPDATE downloads SET state = ? WHERE state = ?", arrayOf("failed", "downloading"))
    }

    /**
     * Sets the downloads waiting or going again after the network or the Wi-Fi-only setting changed.
     */
    fun notifyConnectionOrSettingsChanged() {
        val (from, to) = if (mayDownload()) "waiting" to "downloading" else "downloading" to "waiting"
        VHXApplication.offlineContentDatabase.writableDatabase
            .execSQL("UPDATE downloads SET state = ? WHERE state = ?", arrayOf(to, from))
    }

    /**
     * Downloads the video again, as soon as the network allows.
     */
    fun reDownload(videoId: Long) {
        VHXApplication.offlineContentDatabase.writableDatabase.execSQL(
            "UPDATE downloads SET state = ? WHERE video_id = ?", arrayOf(if (mayDownload()) "downloading" else "waiting", videoId)
        )
    }

    /**
     * Stops the video's download and forgets it.
     */
    fun stop(videoId: Long) {
        VHXApplication.offlineContentDatabase.writableDatabase.delete("downloads", "video_id = ?", arrayOf(videoId.toString()))
    }

    @Suppress("DEPRECATION")
    private fun mayDownload(): Boolean {
        val network = (VHXApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        return network?.isConnected == true &&
            (!VHXApplication.preferences.syncOverWifiOnly || network.type == ConnectivityManager.TYPE_WIFI)
    }
}
