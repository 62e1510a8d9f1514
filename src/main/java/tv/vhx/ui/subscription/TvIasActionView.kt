package tv.vhx.ui.subscription

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * A focusable action button of the TV gates, labelled by its title.
 */
class TvIasActionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatButton(context, attrs) {

    var title: CharSequence?
        get() = text
        set(value) {
            text = value
        }

    init {
        // Focusable in touch mode too, so both the D-pad and a touch can focus it. A first touch
        // only focuses it.
        isFocusable = true
        isFocusableInTouchMode = true
    }
}
