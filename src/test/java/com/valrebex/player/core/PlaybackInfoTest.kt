/*
 * Builds a PlaybackInfo with every builder field set and checks its cast custom map. The plain
 * fields must appear under their short keys, and the text tracks must come back from their JSON
 * string as an equal list.
 */
package com.valrebex.player.core

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.OttStreamProvider
import org.junit.Assert.assertEquals
import org.junit.Test

class PlaybackInfoTest {

    @Test
    fun castCustomMapHoldsTheFieldsAndTheTextTracksAsJson() {
        // The second track has no language and carries the closed-caption flag, so the JSON has to
        // keep both of these.
        val tracks = listOf(TextTrack("en", "English", "http://cdn/en.vtt"), TextTrack(null, "English CC", "http://cdn/cc.vtt", true))
        val map = PlaybackInfo.Builder(OttStreamProvider(7), null).setVideoId(7).setSubtitles(tracks).setVideoTitle("Intro")
            .setVideoDuration(Duration.fromSeconds(95)).setVideoThumbnail("http://cdn/7.jpg").setAccentColor("#ff0000")
            .setIsLive(true).build().castCustomMap

        // The unset description is left out, so the receiver's data reads back without it.
        assertEquals(
            mapOf("videoID" to 7L, "title" to "Intro", "duration" to 95L, "img" to "http://cdn/7.jpg", "color" to "#ff0000", "isLive" to true),
            map - "subtitles"
        )
        // The subtitles entry is a JSON string, decoded through a Gson type token into a list of
        // tracks.
        assertEquals(tracks, Gson().fromJson<List<TextTrack>>(map["subtitles"] as String, object : TypeToken<List<TextTrack>>() {}.type))
    }
}
