/*
 * Stores API responses as JSON text keyed by path in one SQLite table; they are read back by exact
 * path and deleted by path prefix.
 */
package tv.vhx.api.client.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Cached API responses, as JSON by request path.
 */
class OttCacheDatabase private constructor(context: Context) : SQLiteOpenHelper(context, NAME, null, 1) {
    companion object {
        const val NAME = "ott_cache.db"

        fun create(context: Context) = OttCacheDatabase(context)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE responses (path TEXT PRIMARY KEY, json TEXT NOT NULL, updated_at INTEGER NOT NULL)")
    }

    /**
     * Schema version 1 has nothing to upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun get(path: String): String? =
        readableDatabase.rawQuery("SELECT json FROM responses WHERE path = ?", arrayOf(path)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    fun put(path: String, json: String) {
        // Replacing on conflict keeps one row per path and refreshes its time.
        writableDatabase.insertWithOnConflict("responses", null, ContentValues().apply {
            put("path", path)
            put("json", json)
            put("updated_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun delete(pathPrefix: String = "") {
        // The prefix is joined with '%', so "users/5/" removes every row under it and the empty
        // default removes all rows.
        writableDatabase.delete("responses", "path LIKE ? || '%'", arrayOf(pathPrefix))
    }
}
