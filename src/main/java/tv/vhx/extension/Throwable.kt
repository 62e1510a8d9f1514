package tv.vhx.extension

import retrofit2.HttpException

/**
 * The server refuses content in the viewer's region with 451 (unavailable for legal reasons).
 */
fun isGeoBlockingException(throwable: Throwable): Boolean = (throwable as? HttpException)?.code() == 451
