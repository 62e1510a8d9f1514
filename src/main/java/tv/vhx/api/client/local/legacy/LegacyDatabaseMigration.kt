package tv.vhx.api.client.local.legacy

import android.database.sqlite.SQLiteDatabase
import tv.vhx.VHXApplication

/**
 * Moves the downloads of the app's former database into the offline content database, then
 * deletes the former database. Nothing is done when it does not exist.
 */
object LegacyDatabaseMigration {
    const val LEGACY_NAME = "vhx.db"

    fun migrate(onDone: () -> Unit = {}) {
        val file = VHXApplication.context.getDatabasePath(LEGACY_NAME)
        if (file.exists()) {
            // Read-only, and closed before the file is deleted below.
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { legacy ->
                legacy.rawQuery("SELECT video_id, state, file_path FROM downloads", null).use {
                    while (it.moveToNext()) {
                        // Former rows carry no video or drm, so those stay null.
                        VHXApplication.offlineContentDatabase.put(it.getLong(0), it.getString(1), it.getString(2))
                    }
                }
            }
            SQLiteDatabase.deleteDatabase(file)
        }
        // Called whether or not there was a former database.
        onDone()
    }
}
