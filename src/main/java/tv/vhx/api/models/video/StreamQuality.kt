package tv.vhx.api.models.video

import androidx.annotation.StringRes
import tv.vhx.R

/**
 * The highest quality streamed; [entryName] is its label in the settings.
 */
enum class StreamQuality(@StringRes val entryName: Int) {
    AUTO(R.string.settings_quality_auto_text),
    HIGH(R.string.settings_quality_high_text),
    MEDIUM(R.string.settings_quality_medium_text),
    LOW(R.string.settings_quality_low_text)
}
