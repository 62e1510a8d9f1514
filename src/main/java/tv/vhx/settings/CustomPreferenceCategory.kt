/*
 * A PreferenceCategory with no added behaviour, built from XML attributes.
 */
package tv.vhx.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.PreferenceCategory

class CustomPreferenceCategory(context: Context, attrs: AttributeSet?) : PreferenceCategory(context, attrs)
