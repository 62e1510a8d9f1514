package tv.vhx.util.download.manager

import io.reactivex.Single
import tv.vhx.VHXApplication

/**
 * The videos kept for offline viewing.
 */
object OfflineContentApi {
    const val COMPLETED = "completed"

    fun completedVideoIds(): Single<List<Long>> = Single.fromCallable {
        VHXApplication.offlineContentDatabase.readableDatabase
            .rawQuery("SELECT video_id FROM downloads WHERE state = ?", arrayOf(COMPLETED))
            .use { generateSequence { if (it.moveToNext()) it.getLong(0) else null }.toList() }
    }

    fun countOfflineVideos(): Single<Int> = completedVideoIds().map { it.size }
}

val offlineContentApi = OfflineContentApi
