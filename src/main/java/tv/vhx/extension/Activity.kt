package tv.vhx.extension

import android.app.Activity
import androidx.appcompat.app.AppCompatDelegate
import tv.vhx.VHXApplication

/**
 * Applies the theme stored by the app settings' theme switch: light or dark.
 */
@Suppress("UnusedReceiverParameter")
fun Activity.applyTheme() {
    // The light preference gives night mode off, anything else night mode on; the system setting
    // is not followed.
    val mode = if (VHXApplication.preferences.useLightTheme) AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES
    // Setting the mode applies to every AppCompat activity and can recreate them, so it is skipped
    // when already in place.
    if (AppCompatDelegate.getDefaultNightMode() != mode) AppCompatDelegate.setDefaultNightMode(mode)
}
