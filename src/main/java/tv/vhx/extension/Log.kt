/*
 * Debug-only logging under one tag; release builds log nothing.
 */
package tv.vhx.extension

import android.util.Log
import tv.vhx.BuildConfig

private const val TAG = "VHX"

/**
 * Logs in debug builds only.
 */
fun debugLog(message: String) {
    if (BuildConfig.DEBUG) Log.d(TAG, message)
}

fun debugLog(tag: Any, message: String, t: Throwable? = null) {
    // The tag comes before the message: tag "Player" and message "start" log "Player start".
    if (BuildConfig.DEBUG) Log.d(TAG, "$tag $message", t)
}

fun debugLog(message: String, t: Throwable) {
    if (BuildConfig.DEBUG) Log.d(TAG, message, t)
}
