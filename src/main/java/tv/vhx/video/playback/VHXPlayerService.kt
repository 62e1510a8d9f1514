package tv.vhx.video.playback

import com.google.gson.Gson
import retrofit2.HttpException
import tv.vhx.api.response.ErrorResponse

/**
 * The playback of the app's videos; [Reason] tells why a video does not play.
 */
class VHXPlayerService {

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
                val errorResponse = runCatching {
                    Gson().fromJson(exception.response()?.errorBody()?.string(), ErrorResponse::class.java)
                }.getOrNull()
                return when {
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
