package tv.vhx.util.download.manager

import tv.vhx.VHXApplication

/**
 * Keeps the offline downloads; on start, downloads cut short by the last exit are marked failed.
 */
object DLManager {
    fun onCreate() {
        VHXApplication.offlineContentDatabase.writableDatabase
            .execSQL("UPDATE downloads SET state = ? WHERE state = ?", arrayOf("failed", "downloading"))
    }
}
