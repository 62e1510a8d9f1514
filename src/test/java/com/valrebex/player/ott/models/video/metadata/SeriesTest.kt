/*
 * Checks that Gson fills a Series from id and name and leaves both null when absent, ignoring
 * unknown keys.
 */
package com.valrebex.player.ott.models.video.metadata

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class SeriesTest {

    @Test
    fun parsesFromJsonAndLeavesMissingFieldsNull() {
        assertEquals(Series(12L, "Season One"), Gson().fromJson("""{"id": 12, "name": "Season One"}""", Series::class.java))
        assertEquals(Series(null, null), Gson().fromJson("""{"title": "other"}""", Series::class.java))
    }
}
