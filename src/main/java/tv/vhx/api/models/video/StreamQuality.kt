package tv.vhx.api.models.video

import androidx.annotation.StringRes
import tv.vhx.R

/**
 * The highest quality streamed; [entryName] is its label in the settings, the caps are in bits per
 * second and lines, 0 for none.
 */
enum class StreamQuality(@StringRes val entryName: Int, val maxBitrate: Int, val maxVideoHeight: Int) {
    AUTO(R.string.settings_quality_auto_text, 0, 0),
    HIGH(R.string.settings_quality_high_text, 0, 1080),
    MEDIUM(R.string.settings_quality_medium_text, 2_500_000, 720),
    LOW(R.string.settings_quality_low_text, 800_000, 480)
}
