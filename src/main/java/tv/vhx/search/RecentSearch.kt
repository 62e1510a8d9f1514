/*
 * Stores up to ten recent queries as one newline-joined string in a private preferences file.
 * Every change reads and rewrites the whole list.
 */
package tv.vhx.search

import android.content.Context

/**
 * The last searches, newest first, kept on the device.
 */
object RecentSearch {
    private const val NAME = "recent_searches"
    private const val KEY = "queries"
    private const val MAX = 10

    fun getRecentSearches(ctx: Context): List<String> =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY, null)?.split('\n')?.filter { it.isNotEmpty() }.orEmpty()

    /**
     * True when the query was not stored yet.
     */
    fun addRecentSearch(ctx: Context, q: String): Boolean {
        val searches = getRecentSearches(ctx)
        if (q in searches) return false
        store(ctx, (listOf(q) + searches).take(MAX))
        return true
    }

    fun clearRecentSearch(ctx: Context, text: String) = store(ctx, getRecentSearches(ctx) - text)

    /**
     * Newlines inside a query become spaces, so one query never splits into two when read back.
     * apply writes asynchronously.
     */
    private fun store(ctx: Context, searches: List<String>) =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(KEY, searches.joinToString("\n") { it.replace('\n', ' ') }).apply()
}
