package tv.vhx.api.client.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The videos kept for offline viewing and the state of their downloads.
 */
class OttOfflineContentDatabase private constructor(context: Context) : SQLiteOpenHelper(context, NAME, null, 1) {
    companion object {
        const val NAME = "ott_offline_content.db"

        fun create(context: Context) = OttOfflineContentDatabase(context)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE downloads (video_id INTEGER PRIMARY KEY, state TEXT NOT NULL, file_path TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun put(videoId: Long, state: String, filePath: String?) {
        writableDatabase.insertWithOnConflict("downloads", null, ContentValues().apply {
            put("video_id", videoId)
            put("state", state)
            put("file_path", filePath)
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
