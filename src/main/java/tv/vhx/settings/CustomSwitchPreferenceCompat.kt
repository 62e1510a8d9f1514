/*
 * A SwitchPreferenceCompat with no added behaviour, built from XML attributes.
 */
package tv.vhx.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.SwitchPreferenceCompat

class CustomSwitchPreferenceCompat(context: Context, attrs: AttributeSet?) : SwitchPreferenceCompat(context, attrs)
