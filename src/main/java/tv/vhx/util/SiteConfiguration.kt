/*
 * Site settings read from JSON, where analytics_enabled maps to analyticsEnabled.
 */
package tv.vhx.util

import com.google.gson.annotations.SerializedName

data class SiteConfiguration(@SerializedName("analytics_enabled") val analyticsEnabled: Boolean = true)
