/*
 * Lays out a list of CallToActionButton views, stacked vertically on phones and placed side by
 * side on tablets. Each render throws away the old buttons and builds new ones from the State. An
 * empty list fades the container out, and any other list fades it in. Spacing between buttons
 * comes from a left margin on tablets and a top margin on phones.
 */
package tv.vhx.ui.item.action

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import tv.vhx.R
import tv.vhx.extension.fadeIn
import tv.vhx.extension.fadeOut
import tv.vhx.extension.orZero
import tv.vhx.extension.setMargins
import tv.vhx.ui.StatefulView
import tv.vhx.util.Device

class CallToActionContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), StatefulView<CallToActionContainer.State> {
    data class State(val callToActionStates: List<CallToActionButton.State>)

    /**
     * This is null on anything but a phone, so only phones get vertical spacing.
     */
    private val buttonTopMargin: Int? = context.resources.getDimensionPixelSize(R.dimen.browse_item_padding).takeIf {
        Device.type == Device.Type.PHONE
    }

    /**
     * This is null on anything but a tablet, so only tablets get horizontal spacing.
     */
    private val buttonLeftMargin: Int? = context.resources.getDimensionPixelSize(R.dimen.browse_item_padding).takeIf {
        Device.type == Device.Type.TABLET
    }

    // Width available for the buttons: smaller screen side minus own padding and margins
    val estimatedLayoutWidth: Int = Device.getSmallerScreenDimension() - (paddingLeft + paddingRight + (this.layoutParams as? MarginLayoutParams)?.leftMargin.orZero() + (this.layoutParams as? MarginLayoutParams)?.rightMargin.orZero())

    init {
        orientation = when {
            Device.isTablet() -> HORIZONTAL
            else -> VERTICAL
        }
    }

    private fun getTabletLayoutParams(buttonsCount: Int): LinearLayout.LayoutParams {
        // The gaps between buttons are subtracted first, then integer division splits what is
        // left. Example: width 1000, margin 16 and 3 buttons gives (1000 - 32) / 3 = 322. This is
        // only called from the non-empty branch, so buttonsCount is never zero.
        val equalWidth = (estimatedLayoutWidth - buttonLeftMargin.orZero()*(buttonsCount-1)) / buttonsCount
        return LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.MATCH_PARENT
        ).apply {
            width = equalWidth
            gravity = Gravity.START
        }
    }

    override fun render(state: CallToActionContainer.State) {
        // Clearing first means buttons from an earlier state never pile up.
        removeAllViews()
        if (state.callToActionStates.isEmpty()) {
            this.fadeOut()
        } else {
            state.callToActionStates.forEachIndexed { index, buttonState ->
                val actionButton = CallToActionButton(context)
                actionButton.setState(buttonState)
                if (Device.isTablet()) {
                    addView(actionButton, getTabletLayoutParams(state.callToActionStates.size))
                } else {
                    addView(actionButton)
                }
                // The first button gets null for both margins, so spacing appears only between
                // buttons. This runs after addView, when the button already holds the container's
                // layout params.
                actionButton.setMargins(
                    if (index > 0) buttonLeftMargin else null,
                    if (index > 0) buttonTopMargin else null)
            }
            this.fadeIn()
        }
    }
}
