/*
 * Keeps one row per video id with its download state, file path, video JSON and DRM vendor. Rows
 * are replaced whole, read back for their state and cleared all at once.
 */
package tv.vhx.api.client.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The videos kept for offline viewing and the state of their downloads.
 */
class OttOfflineContentDatabase private constructor(context: Context) : SQLiteOpenHelper(context, NAME, null, 2) {
    companion object {
        const val NAME = "ott_offline_content.db"

        fun create(context: Context) = OttOfflineContentDatabase(context)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Fresh installs get the version 2 columns here, so onUpgrade never runs for them.
        db.execSQL("CREATE TABLE downloads (video_id INTEGER PRIMARY KEY, state TEXT NOT NULL, file_path TEXT, video TEXT, drm TEXT)")
    }

    /**
     * Version 2 keeps each download's video (its JSON) and the DRM vendor of its file.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Runs only from version 1, the sole older version, and adds both columns without reading
        // oldVersion.
        db.execSQL("ALTER TABLE downloads ADD COLUMN video TEXT")
        db.execSQL("ALTER TABLE downloads ADD COLUMN drm TEXT")
    }

    fun put(videoId: Long, state: String, filePath: String?, video: String? = null, drm: String? = null) {
        // A replace writes every column, so a call that leaves out video and drm, like the legacy
        // migration, sets them to null.
        writableDatabase.insertWithOnConflict("downloads", null, ContentValues().apply {
            put("video_id", videoId)
            put("state", state)
            put("file_path", filePath)
            put("video", video)
            put("drm", drm)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun state(videoId: Long): String? =
        readableDatabase.rawQuery("SELECT state FROM downloads WHERE video_id = ?", arrayOf(videoId.toString())).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    fun clear() {
        writableDatabase.delete("downloads", null, null)
    }
}
