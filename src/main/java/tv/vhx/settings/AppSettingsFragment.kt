/*
 * Builds the app settings screen from an XML preference resource and binds each switch or list to
 * a field of the shared preferences object, writing the new value back when the user acts. Change
 * listeners run before a switch flips, so they store the negation of the current isChecked. The
 * theme and picture-in-picture click listeners run after the flip, so they store isChecked
 * directly. Notification state is checked against the system notification setting on every resume
 * and after returning from the system app-details screen opened with request code 1101. Loop
 * playback turns off continuous playback, and the quality lists are refreshed from preferences on
 * each resume.
 */
package tv.vhx.settings

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VHXApplication.Companion.player
import tv.vhx.VHXApplication.Companion.preferences
import tv.vhx.api.models.video.DownloadQuality
import tv.vhx.api.models.video.StreamQuality
import tv.vhx.dialog.showChangeThemeDialog
import tv.vhx.dialog.showNotificationDisabledMessage
import tv.vhx.util.Branded
import tv.vhx.util.download.manager.DLManager

/**
 * Settings sub-screen for app-level options, with every value read from and written to the
 * preferences object imported from the application companion.
 */
class AppSettingsFragment: SubSettingsFragment() {
    override fun getTitleResId(): Int {
        return R.string.settings_section_app_title_text
    }

    /**
     * Each block looks up its preference by key. If the XML lacks that key, findPreference returns
     * null and the block is skipped.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings_app_settings)

        // ---------------------------------------------------------------------
        // NOTIFICATIONS
        // ---------------------------------------------------------------------

        findPreference<SwitchPreferenceCompat>("enable_notifications")?.apply {
            isChecked = preferences.receiveNotifications
            onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    // Queried on every toggle, so a permission revoked in system settings since
                    // the last resume is still caught here.
                    val areNotificationsEnabledInSystem = NotificationManagerCompat.from(context).areNotificationsEnabled()

                    // With system notifications allowed the change is accepted. isChecked still
                    // holds the old state inside a change listener, so true here means the user is
                    // turning notifications off.
                    if (areNotificationsEnabledInSystem) {
                        preferences.receiveNotifications = !this@apply.isChecked
                        return true
                    }

                    // The dialog is shown only while the fragment is resumed. In either case the
                    // switch stays unchanged.
                    if (isResumed) {
                        showNotificationDisabledMessage(context = this@AppSettingsFragment, action = {
                            // Send the user to the system settings of this app; the result is handled in onActivityResult
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", this@apply.context.packageName, null))
                            this@AppSettingsFragment.startActivityForResult(intent, 1101)
                        })
                    }

                    // Returning false rejects the change, so the switch keeps its state until the
                    // user enables notifications in the system and onActivityResult re-syncs it.
                    return false
                }
            }
        }

        // ---------------------------------------------------------------------
        // THEME
        // ---------------------------------------------------------------------

        findPreference<SwitchPreferenceCompat>("default_theme")?.apply {
            // When the brand disables theme switching, the switch stays in the hierarchy but is
            // hidden.
            if (Branded.enableThemeSwitch) {
                val isLightThemeDefault = Branded.isLightThemeDefault()
                // The title names the non-default theme. For example, with light as the default it
                // offers the dark theme.
                title = getString(R.string.settings_option_enable_theme_text, if (isLightThemeDefault) getString(R.string.general_theme_dark_title_text) else getString(R.string.general_theme_light_title_text))
                // Checked means the non-default theme is active. With light as the default and
                // useLightTheme false, the switch is unchecked.
                isChecked = if (isLightThemeDefault) !preferences.useLightTheme else preferences.useLightTheme
                onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                    override fun onPreferenceClick(preference: Preference?): Boolean {
                        // The switch has already flipped when this runs, so isChecked is the new
                        // state. Cancel flips it back, while confirm stores it and recreates the
                        // activity to apply the theme.
                        showChangeThemeDialog(this@AppSettingsFragment, action = {
                            preferences.useLightTheme = if (isLightThemeDefault) !isChecked else isChecked
                            this@AppSettingsFragment.activity?.recreate()
                        }, onCancel = {
                            isChecked = !isChecked
                        })

                        return true
                    }

                }

            } else {
                isVisible = false
            }
        }

        // ---------------------------------------------------------------------
        // Show or hide continue watching section
        // ---------------------------------------------------------------------

        findPreference<CustomSwitchPreferenceCompat>("hide_continue_watching")?.apply {
            isChecked = preferences.hideContinueWatching

            onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    // isChecked is still the pre-change state, so its negation is the new value.
                    preferences.hideContinueWatching = !(preference as SwitchPreferenceCompat).isChecked

                    return true
                }
            }
        }

        // ---------------------------------------------------------------------
        // App settings heading
        // ---------------------------------------------------------------------

        findPreference<CustomPreferenceCategory?>("app_settings_heading")?.apply {
            // The category is hidden when no child is visible, which includes having no children.
            // It is computed once here, so only visibility set before this point counts.
            isVisible = (0 until this.preferenceCount).any { index ->
                this.getPreference(index).isVisible
            }
        }

        // ---------------------------------------------------------------------
        // AUTOPLAY
        // ---------------------------------------------------------------------

        findPreference<SwitchPreferenceCompat>("autoplay")?.apply {
            isChecked = preferences.autoplay
            onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    preferences.autoplay = !(preference as SwitchPreferenceCompat).isChecked
                    return true
                }
            }
        }

        // ---------------------------------------------------------------------
        // CONTINUOUS PLAYBACK SETTINGS
        // ---------------------------------------------------------------------

        val isLoopPlaybackEnabled = Branded.enableLoopPlaybackUi && preferences.loopVideos

        // Looping counts only when the brand shows the loop option. While looping is on, this
        // switch is disabled and unchecked even if the stored flag is true, and the stored flag is
        // not touched here.
        findPreference<SwitchPreferenceCompat>("continuous_playback")?.apply {
            isEnabled = !isLoopPlaybackEnabled
            isChecked = preferences.continuousPlayback && !isLoopPlaybackEnabled
            onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    preferences.continuousPlayback = !(preference as SwitchPreferenceCompat).isChecked

                    return true
                }
            }
        }

        // ---------------------------------------------------------------------
        // BACKGROUND PLAYBACK
        // ---------------------------------------------------------------------

        findPreference<SwitchPreferenceCompat>("background_audio")?.apply {
            isChecked = preferences.backgroundAudio
            onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    preferences.backgroundAudio = !(preference as SwitchPreferenceCompat).isChecked
                    return true
                }
            }
        }

        // ---------------------------------------------------------------------
        // LOOP VIDEOS
        // ---------------------------------------------------------------------

        findPreference<SwitchPreferenceCompat>("loop_videos")?.apply {
            isVisible = Branded.enableLoopPlaybackUi
            isChecked = preferences.loopVideos

            onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    // The new loop state, derived from the pre-change isChecked.
                    val loopEnabled = !(preference as SwitchPreferenceCompat).isChecked
                    preferences.loopVideos = loopEnabled
                    // Applied to the player right away as well as stored.
                    player.setShouldLoop(loopEnabled)
                    // Looping excludes continuous playback
                    findPreference<SwitchPreferenceCompat>("continuous_playback")?.let { continuousPlayback ->
                        continuousPlayback.isChecked = false
                        // Turning looping off enables continuous playback again but leaves it
                        // unchecked.
                        continuousPlayback.isEnabled = !loopEnabled
                    }
                    // The stored continuous-playback flag is cleared on every loop toggle, in
                    // either direction.
                    preferences.continuousPlayback = false
                    return true
                }

            }
        }

        // ---------------------------------------------------------------------
        // STREAM QUALITY
        // ---------------------------------------------------------------------

        findPreference<CustomListPreference>("stream_quality")?.apply {
            // Labels and values are built in the same enum order, so entry i matches entry value
            // i, and each value is a constant name.
            entries = StreamQuality.values().map { getString(it.entryName) }.toTypedArray()
            entryValues = StreamQuality.values().map { it.toString() }.toTypedArray()
            // selectedValue is expected to be a constant name from entryValues. valueOf throws
            // IllegalArgumentException for any other string.
            setItemSelectedListener { selectedValue: String ->
                preferences.streamQuality = StreamQuality.valueOf(selectedValue)
                // value is set to the localized label rather than the constant name, and
                // updateQualities does the same on resume.
                value = this@AppSettingsFragment.getString(preferences.streamQuality.entryName)
            }
            // Supplies the stored constant name, in the same format as entryValues.
            setGetSelectedValue { preferences.streamQuality.toString() }
        }

        // ---------------------------------------------------------------------
        // PICTURE-IN-PICTURE MODE
        // ---------------------------------------------------------------------
        findPreference<SwitchPreferenceCompat>("pip_mode")?.apply {
            // Shown only on API 26 or higher, on devices reporting the picture-in-picture feature,
            // and only while no picture-in-picture error is recorded in preferences.
            isVisible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && VHXApplication.context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) && !preferences.detectedPipError
            isChecked = preferences.isPipModeAllowed

            onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference?): Boolean {
                    // A click listener runs after the toggle, so isChecked is already the new
                    // state and is stored without negation.
                    preferences.isPipModeAllowed = this@apply.isChecked

                    return true
                }
            }
        }

        // ---------------------------------------------------------------------
        // DOWNLOAD QUALITY
        // ---------------------------------------------------------------------

        findPreference<CustomListPreference>("download_quality")?.apply {
            // Built the same way as the stream quality list, so labels and constant names line up
            // by enum order.
            entries = DownloadQuality.values().map { getString(it.entryName) }.toTypedArray()
            entryValues = DownloadQuality.values().map { it.toString() }.toTypedArray()
            setItemSelectedListener { selectedValue: String ->
                preferences.downloadQuality = DownloadQuality.valueOf(selectedValue)
                value = this@AppSettingsFragment.getString(preferences.downloadQuality.entryName)
            }
            setGetSelectedValue { preferences.downloadQuality.toString() }
        }

        // ---------------------------------------------------------------------
        // SYNC OVER WiFi ONLY
        // ---------------------------------------------------------------------

        findPreference<SwitchPreferenceCompat>("sync_over_wifi_only")?.apply {
            isChecked = preferences.syncOverWifiOnly
            onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    // The pre-change state, which is negated to give the new Wi-Fi-only setting.
                    val isWiFiOnly = (preference as SwitchPreferenceCompat).isChecked
                    preferences.syncOverWifiOnly = !isWiFiOnly
                    // Called after the setting is stored, so the download manager sees the new
                    // value when it re-evaluates.
                    DLManager.notifyConnectionOrSettingsChanged()
                    return true
                }
            }
        }
    }

    /**
     * Handles the return from the system app-details screen started by the notification switch,
     * matched by its request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            1101 -> {
                context?.let {
                    val areNotificationsEnabledInSystem = NotificationManagerCompat.from(it).areNotificationsEnabled()

                    // This path can only turn the preference on: if the user enabled notifications
                    // in the system while the preference was off, it becomes true.
                    if (!preferences.receiveNotifications && areNotificationsEnabledInSystem) {
                        preferences.receiveNotifications = true
                    }
                }

                // Called even when context is null, in which case it does nothing because it also
                // needs a context.
                updateEnableNotifications()
            }
        }
    }

    /**
     * Refreshes values that may have changed while the screen was away, such as the notification
     * permission in system settings.
     */
    override fun onResume() {
        super.onResume()
        updateQualities()
        updateEnableNotifications()
    }

    /**
     * This can only turn the preference off. Stored true with system notifications disabled
     * becomes false, and stored false stays false.
     */
    private fun updateEnableNotifications() {
        context?.let {
            // Verify status against System Permissions once on resume.
            // User can be returned here from System Settings where permissions decided.
            val areNotificationsEnabledInSystem = NotificationManagerCompat.from(it).areNotificationsEnabled()

            // Ensure Preference status is honored according to branded/user settings
            preferences.receiveNotifications = preferences.receiveNotifications && areNotificationsEnabledInSystem

            // Update the actual Preference state in system (so its state respected if the user returns to this view
            // without re-creating the fragment)
            (findPreference<Preference>("enable_notifications") as? SwitchPreferenceCompat)?.isChecked = preferences.receiveNotifications
        }
    }

    /**
     * Resets the list labels from the stored qualities so they match preferences. It is internal
     * so other code in the module can call it.
     */
    internal fun updateQualities() {
        (findPreference<Preference>("stream_quality") as? CustomListPreference)?.value = getString(preferences.streamQuality.entryName)
        (findPreference<Preference>("download_quality") as? CustomListPreference)?.value = getString(preferences.downloadQuality.entryName)
    }
}
