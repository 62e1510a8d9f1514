package com.valrebex.player.ott.models.video

import java.util.concurrent.TimeUnit

/**
 * A video's length in whole seconds.
 */
data class Duration(val seconds: Long) {
    val millis: Long
        get() = TimeUnit.SECONDS.toMillis(seconds)

    /**
     * Whole hours, rounded down: 5400 s gives 1.
     */
    val hours: Long
        get() = TimeUnit.SECONDS.toHours(seconds)

    companion object {
        /**
         * A length not known yet, or none, as for a live stream. It reads as zero.
         */
        val UNKNOWN = Duration(0)

        // Duration(0) made here equals UNKNOWN, since equality goes by seconds.
        fun fromSeconds(seconds: Long) = Duration(seconds)
    }
}
