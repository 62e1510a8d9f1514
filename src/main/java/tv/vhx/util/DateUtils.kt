package tv.vhx.util

import java.text.DateFormat
import java.util.Date

/**
 * Formats are created on each call, in the default locale at that moment.
 */
object DateUtils {
    /**
     * The date in the device's locale, with the time of day when [withTime] is set.
     */
    fun getFormattedDateTime(date: Date, withTime: Boolean): String =
        if (withTime) {
            // Medium date and short time, e.g. the date followed by hours and minutes, as the
            // locale orders them.
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date)
        } else {
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)
        }
}
