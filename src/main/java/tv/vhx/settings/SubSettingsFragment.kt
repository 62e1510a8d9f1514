package tv.vhx.settings

import androidx.annotation.StringRes
import androidx.preference.PreferenceFragmentCompat

/**
 * A page of the settings; the host shows its title while it is on screen.
 */
abstract class SubSettingsFragment : PreferenceFragmentCompat() {
    @StringRes
    abstract fun getTitleResId(): Int

    /**
     * Set on every resume, so the title returns when a page on top is left.
     */
    override fun onResume() {
        super.onResume()
        activity?.setTitle(getTitleResId())
    }
}
