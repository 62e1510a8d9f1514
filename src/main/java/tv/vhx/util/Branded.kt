/*
 * Reads the brand's settings from app resources through VHXApplication's getters. Nothing is
 * cached, so every property read is a fresh resource lookup. Integers, booleans and colors are
 * returned as stored. Optional third-party keys pass through key, which turns a blank string into
 * null.
 */
package tv.vhx.util

import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The brand's settings, read from resources. An empty key means the integration is not configured.
 */
object Branded {
    val siteId: Int get() = VHXApplication.getInt(R.integer.brand_site_id)
    /**
     * toLong throws NumberFormatException when the resource string is not a whole number,
     * including when it is blank.
     */
    val productId: Long get() = VHXApplication.getString(R.string.brand_product_id).toLong()
    val platformId: Int get() = VHXApplication.getInt(R.integer.brand_platform_id)
    val appName: String get() = VHXApplication.getString(R.string.app_name)
    /**
     * This value comes from the running app's package name, not from a resource.
     */
    val appId: String get() = VHXApplication.context.packageName
    val ottVersion: String get() = VHXApplication.getString(R.string.brand_ott_version)
    val isTestSite: Boolean get() = VHXApplication.getBoolean(R.bool.brand_is_test_site)
    val enableAnalyticsTools: Boolean get() = VHXApplication.getBoolean(R.bool.brand_enable_analytics_tools)
    val facebookAppId: String? get() = key(R.string.brand_facebook_app_id)
    val segmentWriteKey: String? get() = key(R.string.brand_segment_write_key)
    val segmentHeartbeatFrequency: Int get() = VHXApplication.getInt(R.integer.brand_segment_heartbeat_frequency)
    val segmentSendUserId: Boolean get() = VHXApplication.getBoolean(R.bool.brand_segment_send_user_id)
    val focusColor: Int get() = VHXApplication.getColor(R.color.brand_focus_color)
    val tvIasGateTextColor: Int get() = VHXApplication.getColor(R.color.brand_tv_ias_gate_text_color)
    /**
     * DeepLinkHelper.initBranch skips the Branch setup entirely when this is null.
     */
    val branchKey: String? get() = key(R.string.brand_branch_key)
    val enableThemeSwitch: Boolean get() = VHXApplication.getBoolean(R.bool.brand_enable_theme_switch)
    val disableWelcomeGate: Boolean get() = VHXApplication.getBoolean(R.bool.brand_disable_welcome_gate)
    val disableSignUp: Boolean get() = VHXApplication.getBoolean(R.bool.brand_disable_sign_up)
    val hasRestoreButton: Boolean get() = VHXApplication.getBoolean(R.bool.brand_has_restore_button)
    val enableLoopPlaybackUi: Boolean get() = VHXApplication.getBoolean(R.bool.brand_enable_loop_playback_ui)

    fun isFree(): Boolean = VHXApplication.getBoolean(R.bool.brand_is_free)

    fun isLightThemeDefault(): Boolean = VHXApplication.getBoolean(R.bool.brand_light_theme_default)

    /** True sends users to the support e-mail address instead of the contact form. */
    fun getZendeskOptOut(): Boolean = VHXApplication.getBoolean(R.bool.brand_zendesk_opt_out)

    fun getSupportEmail(): String = VHXApplication.getString(R.string.brand_support_email)

    /**
     * isNotBlank also rejects whitespace, so a value of " " counts as not configured.
     */
    private fun key(resId: Int) = VHXApplication.getString(resId).takeIf { it.isNotBlank() }
}
