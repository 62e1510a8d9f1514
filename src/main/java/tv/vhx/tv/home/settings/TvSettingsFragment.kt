package tv.vhx.tv.home.settings

import android.view.ViewGroup
import tv.vhx.R
import tv.vhx.ui.subscription.stepviews.StepFragment

/**
 * The TV settings page.
 */
class TvSettingsFragment : StepFragment() {
    override fun createContentView(container: ViewGroup?) {
        setTitle(R.string.tv_settings_title_text)
    }
}
