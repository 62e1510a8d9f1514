package tv.vhx.api.models.video

import androidx.annotation.StringRes
import tv.vhx.R

/**
 * The quality of the files downloaded for offline viewing; [entryName] is its label in the settings.
 */
enum class DownloadQuality(@StringRes val entryName: Int) {
    HIGH(R.string.settings_quality_high_text),
    MEDIUM(R.string.settings_quality_medium_text),
    LOW(R.string.settings_quality_low_text)
}
