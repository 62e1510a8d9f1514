/*
 * Models app settings as objects that pair a display-name string resource and a storage key with
 * getter and setter lambdas, so a settings screen can read and write them without knowing how they
 * are stored. The companion holds fixed instances whose lambdas read VHXApplication.preferences
 * with a per-setting default and write through edit()…apply(). The subscription failure setting is
 * a list whose string options all write one shared key.
 */
package tv.vhx.tv.home.settings

import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The key field is only carried alongside the lambdas. Reads and writes use whatever key the
 * lambdas hard-code, so the two must be kept equal by hand.
 */
open class Preference<T>(val nameRes: Int,
                         val key: String,
                         val getValue: () -> T,
                         val setValue: (T)->Unit) {
    class BooleanPreference(nameRes: Int, key: String, getValue: () -> Boolean, setValue: (Boolean)->Unit):
            Preference<Boolean>(nameRes, key, getValue, setValue)
    class StringPreference(nameRes: Int, key: String, getValue: () -> String, setValue: (String)->Unit):
            Preference<String>(nameRes, key, getValue, setValue)
    // A list preference is changed through its options, so its own setter does nothing.
    class ListPreference<T>(nameRes: Int, getValue: () -> T,
                            val options: List<Preference<T>>):
            Preference<T>(nameRes,"", getValue, {})

    /**
     * Resolved from the resource id on every access rather than cached.
     */
    val name: String get() = VHXApplication.getString(nameRes)

    companion object {
        private const val INVALID_TOKEN_TEST = "invalid_token_test"

        // Only this toggle defaults to true when nothing is stored. Every other boolean setting
        // here defaults to false.
        val ContinuousPlayback = BooleanPreference(
            R.string.settings_option_autoplay_next_video_text,
            "continuous_playback",
            { VHXApplication.preferences.getBoolean("continuous_playback", true) },
            { VHXApplication.preferences.edit().putBoolean("continuous_playback", it).apply() })

        val LoopVideos = BooleanPreference(
            R.string.settings_option_loop_video_text,
            "loop_videos",
            { VHXApplication.preferences.getBoolean("loop_videos", false) },
            { VHXApplication.preferences.edit().putBoolean("loop_videos", it).apply() })

        val DisablePassword = BooleanPreference(
            R.string.disable_password,
            "disable_password",
            { VHXApplication.preferences.getBoolean("disable_password", false) },
            { VHXApplication.preferences.edit().putBoolean("disable_password", it).apply() })
        // The stored key is "disable_sign_up", which differs from the property name. Renaming it
        // would stop existing stored values from being read.
        val SignInOnly = BooleanPreference(
            R.string.sign_in_only,
            "disable_sign_up",
            { VHXApplication.preferences.getBoolean("disable_sign_up", false) },
            { VHXApplication.preferences.edit().putBoolean("disable_sign_up", it).apply() })
        // The key string comes from one constant shared by the key field, the getter and the
        // setter, so the three cannot drift apart as the repeated literals elsewhere can.
        val InvalidateToken = BooleanPreference(
            R.string.invalidate_tokens,
            INVALID_TOKEN_TEST,
            { VHXApplication.preferences.getBoolean(INVALID_TOKEN_TEST, false) },
            { VHXApplication.preferences.edit().putBoolean(INVALID_TOKEN_TEST, it).apply() }
        )
        val SignUpEvenWithSubscription = BooleanPreference(
            R.string.sign_up_even_with_subscription,
            "sign_up_even_with_subscription",
            { VHXApplication.preferences.getBoolean("sign_up_even_with_subscription", false) },
            { VHXApplication.preferences.edit().putBoolean("sign_up_even_with_subscription", it).apply() })
        // As with SignInOnly, the stored key differs from the property name.
        val HideWelcomeGate = BooleanPreference(
            R.string.hide_welcome_gate,
            "disable_subscription_welcome_gate",
            { VHXApplication.preferences.getBoolean("disable_subscription_welcome_gate", false) },
            { VHXApplication.preferences.edit().putBoolean("disable_subscription_welcome_gate", it).apply() })

        private const val subscriptionFailurePreferenceKey = "subscription_failure_reason"
        // Loaded from resources when the companion is first initialized, so the application
        // resources must be reachable by then. The options below index entries 0 to 4, so reading
        // an option's value throws unless the array has at least five entries.
        internal val failSubscriptionValues: Array<String>
            = VHXApplication.res.getStringArray(R.array.fail_subscription_values)
        // Each option's getter returns a fixed array entry, and its setter stores whatever string
        // it is given under the shared key. For example, writing entry 1 makes this list's getter
        // return entry 1 afterwards.
        val FailSubscription = ListPreference(
            R.string.subscription_fail,
            {
                // getString can return null, so the elvis fallback makes a missing or null value
                // read as entry 0.
                VHXApplication.preferences.getString(subscriptionFailurePreferenceKey, failSubscriptionValues[0])
                    ?: failSubscriptionValues[0]
            },
            listOf(
                StringPreference(
                    R.string.subscription_fail_none,
                    subscriptionFailurePreferenceKey,
                    { failSubscriptionValues[0] },
                    { VHXApplication.preferences.edit().putString(subscriptionFailurePreferenceKey, it).apply() }
                ),
                StringPreference(
                    R.string.subscription_fail_network_error,
                    subscriptionFailurePreferenceKey,
                    { failSubscriptionValues[1] },
                    { VHXApplication.preferences.edit().putString(subscriptionFailurePreferenceKey, it).apply() }
                ),
                StringPreference(
                    R.string.subscription_fail_unknown_error,
                    subscriptionFailurePreferenceKey,
                    { failSubscriptionValues[2] },
                    { VHXApplication.preferences.edit().putString(subscriptionFailurePreferenceKey, it).apply() }
                ),
                StringPreference(
                    R.string.subscription_fail_payment_required_error,
                    subscriptionFailurePreferenceKey,
                    { failSubscriptionValues[3] },
                    { VHXApplication.preferences.edit().putString(subscriptionFailurePreferenceKey, it).apply() }
                ),
                StringPreference(
                    R.string.subscription_fail_not_found_error,
                    subscriptionFailurePreferenceKey,
                    { failSubscriptionValues[4] },
                    { VHXApplication.preferences.edit().putString(subscriptionFailurePreferenceKey, it).apply() }
                )
            )
        )

    }
}
