package tv.vhx.extension

import com.google.gson.Gson
import retrofit2.HttpException
import tv.vhx.api.response.ErrorResponse

/**
 * The server refuses content in the viewer's region with 451 (unavailable for legal reasons).
 */
fun isGeoBlockingException(throwable: Throwable): Boolean = (throwable as? HttpException)?.code() == 451

/**
 * True only for an HTTP 403; null and other errors give false.
 */
fun Throwable?.isForbiddenException(): Boolean = (this as? HttpException)?.code() == 403

/**
 * The error the API explains in the body of an HTTP error; null for other errors or bodies.
 */
fun Throwable?.errorResponse(): ErrorResponse? = (this as? HttpException)?.response()?.errorBody()?.let { body ->
    runCatching { Gson().fromJson(body.charStream(), ErrorResponse::class.java) }.getOrNull()
}
