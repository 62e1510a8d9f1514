/*
 * Builds the settings page in code as a vertical list with one view per Preference: the two
 * playback ones always, and six QA ones only while QA settings are enabled. The kind of each
 * preference decides its view: a switch for a boolean one, a titled radio group for a list one, a
 * plain label for any other. Changes are written to the preference as the viewer makes them, and
 * the browse host is told the page is ready once the list is built.
 */
package tv.vhx.tv.home.settings

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import androidx.leanback.app.BrowseSupportFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.ui.subscription.stepviews.StepFragment

/**
 * The TV settings page: a switch for each setting, and the QA ones while the QA settings are on.
 */
class TvSettingsFragment : StepFragment(), BrowseSupportFragment.MainFragmentAdapterProvider {
    /**
     * Through this the hosting browse fragment is told that the page's view and data are ready.
     */
    private val mainFragmentAdapter = BrowseSupportFragment.MainFragmentAdapter(this)

    override fun getMainFragmentAdapter() = mainFragmentAdapter

    override fun createContentView(container: ViewGroup?) {
        setTitle(R.string.tv_settings_title_text)
        // Ordered as shown on the page; the QA entries follow these two.
        val settings = mutableListOf<Preference<*>>(Preference.ContinuousPlayback, Preference.LoopVideos)
        // Read once as the view is built, so switching QA settings on shows its entries only when
        // the page is built again.
        if (VHXApplication.preferences.isQaSettingsEnabled) {
            settings += listOf(Preference.DisablePassword, Preference.SignInOnly, Preference.InvalidateToken,
                Preference.SignUpEvenWithSubscription, Preference.HideWelcomeGate, Preference.FailSubscription)
        }
        // With a null container the list is never added, but the host is still told below.
        container?.addView(LinearLayout(container.context).apply {
            orientation = LinearLayout.VERTICAL
            settings.forEach { addView(settingView(it)) }
        })
        // Sent after the list is added, so the host is told only once the content is in place.
        mainFragmentAdapter.fragmentHost?.notifyViewCreated(mainFragmentAdapter)
        mainFragmentAdapter.fragmentHost?.notifyDataReady(mainFragmentAdapter)
    }

    private fun settingView(setting: Preference<*>): View = when (setting) {
        is Preference.BooleanPreference -> Switch(requireContext()).apply {
            text = setting.name
            // The switch starts at the stored value; the listener is set only afterwards, so this
            // initial value is not written back.
            isChecked = setting.getValue()
            setOnCheckedChangeListener { _, checked -> setting.setValue(checked) }
        }
        is Preference.ListPreference<*> -> LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = setting.name })
            addView(RadioGroup(context).apply {
                setting.options.forEach { option ->
                    addView(RadioButton(context).apply {
                        // Each button gets its own id so the RadioGroup can keep just one of them
                        // checked.
                        id = View.generateViewId()
                        text = option.name
                        // A button starts checked when its option's value equals the setting's
                        // stored value.
                        isChecked = option.getValue() == setting.getValue()
                        // A click saves the option's own value; the cast expects every option to
                        // be a StringPreference.
                        setOnClickListener { (option as Preference.StringPreference).setValue(option.getValue()) }
                    })
                }
            })
        }
        else -> TextView(requireContext()).apply { text = setting.name }
    }
}
