/*
 * Reads the offline content database's downloads table and the cached API text tracks, each lookup
 * wrapped in a Single that runs it on subscription. completedVideoIds is the one query of finished
 * downloads; the count and membership checks map its list, so each runs that query again. get and
 * getApiTextTracks turn a missing or unusable row into an EmptyResultSetException error.
 */
package tv.vhx.util.download.manager

import androidx.room.EmptyResultSetException
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valrebex.player.core.TextTrack
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video

/**
 * The downloaded videos, read from the offline content database; a video that was never
 * downloaded fails with EmptyResultSetException.
 */
class OfflineContentApi {
    private val gson = Gson()

    /**
     * generateSequence stops at the first null, so rows are read in order until moveToNext returns
     * false; use closes the cursor even if reading throws.
     */
    fun completedVideoIds(): Single<List<Long>> = Single.fromCallable {
        VHXApplication.offlineContentDatabase.readableDatabase
            .rawQuery("SELECT video_id FROM downloads WHERE state = ?", arrayOf(COMPLETED))
            .use { generateSequence { if (it.moveToNext()) it.getLong(0) else null }.toList() }
    }

    fun countOfflineVideos(): Single<Int> = completedVideoIds().map { it.size }

    fun hasCompleted(videoId: Long): Single<Boolean> = completedVideoIds().map { videoId in it }

    fun get(videoId: Long): Single<OfflineVideo> = Single.fromCallable {
        VHXApplication.offlineContentDatabase.readableDatabase
            .rawQuery("SELECT state, file_path, video, drm FROM downloads WHERE video_id = ?", arrayOf(videoId.toString())).use {
                // A row whose video column is null counts as missing too, since there is no JSON
                // to parse into a Video.
                if (!it.moveToFirst() || it.isNull(2)) throw EmptyResultSetException("No offline video $videoId")
                // Columns are read by their place in the SELECT: 0 state, 1 file_path, 2 video as
                // JSON, 3 drm.
                OfflineVideo(gson.fromJson(it.getString(2), Video::class.java), it.getString(0), it.getString(1), it.getString(3))
            }
    }

    /**
     * The video's subtitles as the API listed them when they were last fetched.
     */
    fun getApiTextTracks(videoId: Long): Single<List<TextTrack>> = Single.fromCallable {
        // A missing cache entry gives null, which becomes the error rather than an empty list.
        VHXApplication.database.get("videos/$videoId/text_tracks")
            ?.let { gson.fromJson<List<TextTrack>>(it, object : TypeToken<List<TextTrack>>() {}.type) }
            ?: throw EmptyResultSetException("No text tracks of $videoId")
    }

    companion object {
        const val COMPLETED = "completed"
    }
}

val offlineContentApi = OfflineContentApi()
