package tv.vhx.video.playback

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.google.gson.Gson
import com.valrebex.player.ott.models.video.OttVideo
import retrofit2.HttpException
import tv.vhx.api.response.ErrorResponse

/**
 * The player's service, bound by the playing activities: it holds the videos queued for Cast;
 * [Reason] tells why a video does not play.
 */
class VHXPlayerService : Service() {
    /**
     * Handed out as is, so every holder of the service shares and changes this same list.
     */
    val castPlaylist: MutableList<OttVideo> = mutableListOf()

    inner class LocalBinder : Binder() {
        // Gives callers in the same process the service object itself.
        val service: VHXPlayerService get() = this@VHXPlayerService
    }

    private val binder = LocalBinder()

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Why a video does not play.
     */
    sealed class Reason : Exception() {
        object Unauthorized : Reason()
        class ConcurrentLimitExceeded(val errorResponse: ErrorResponse) : Reason()
        object FileNotFound : Reason()
        object UnsupportedDrmLicense : Reason()
        object Unknown : Reason()
        object VideoNotFound : Reason()
        object OfflinePlaybackUnavailable : Reason()

        companion object {
            /**
             * 401 and 403 refuse the viewer, unless the body tells that too many streams play at
             * once; 404 has no such video; other codes give null.
             */
            fun fromHttpExceptionOrNull(exception: HttpException): Reason? {
                // The error body can be read only once. A body that is missing or not JSON gives
                // null, and the status code checks decide.
                val errorResponse = runCatching {
                    Gson().fromJson(exception.response()?.errorBody()?.string(), ErrorResponse::class.java)
                }.getOrNull()
                return when {
                    // The concurrent limit is checked first, whatever the status code, so it wins
                    // over 401 and 403.
                    errorResponse?.error == CONCURRENT_LIMIT -> ConcurrentLimitExceeded(errorResponse)
                    exception.code() == 401 || exception.code() == 403 -> Unauthorized
                    exception.code() == 404 -> VideoNotFound
                    else -> null
                }
            }

            private const val CONCURRENT_LIMIT = "concurrent_limit"
        }
    }
}

