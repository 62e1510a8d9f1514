/*
 * Draws one call-to-action button from a State: either a progress spinner or a clickable group
 * with an icon and a label, styled as a primary or secondary action. Two init blocks bracket the
 * view lookups, because the layout has to be inflated before the findViewById property
 * initializers run. After that, render applies visibility, colors, icon, the click handler and the
 * background for whatever State it is given. Each call repaints the same child views.
 */
package tv.vhx.ui.item.action

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.extension.hide
import tv.vhx.extension.onClick
import tv.vhx.extension.show
import tv.vhx.ui.StatefulView
import tv.vhx.util.Branded
import tv.vhx.util.download.enforceProgressIsVisible
import tv.vhx.util.ui.theme.ThemeManager

class CallToActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), StatefulView<CallToActionButton.State> {

    /**
     * iconResourceId is passed to ThemeManager.getAttributeDrawable, so it is a theme attribute id
     * that gets resolved, not a drawable id. A State built straight from the constructor starts
     * out loading (isLoading defaults to true).
     */
    class State(
        val iconResourceId: Int = 0,
        val label: String = "",
        var isLoading: Boolean = true,
        val isSecondaryAction: Boolean = false,
        val actionHandler: () -> Unit
    ) {
        companion object {
            /**
             * The result is never in the loading state. Its handler closes over this callToAction,
             * so a tap reports the exact item the state was built from.
             */
            fun from(callToAction: CallToAction, isSecondaryAction: Boolean, onAction: (CallToAction) -> Unit): State {
                return State(
                    iconResourceId = callToAction.iconResourceId,
                    label = callToAction.label,
                    isLoading = false,
                    isSecondaryAction = isSecondaryAction,
                    actionHandler = { onAction(callToAction) }
                )
            }
        }
    }

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this block must
     * stay above the findViewById fields or they would find no views.
     */
    init {
        inflate(context, R.layout.item_action_button, this)
    }

    private val contentGroup: RelativeLayout = findViewById(R.id.cta_button_content)
    private val label: TextView = findViewById(R.id.more_options_label)
    private val icon: ImageView = findViewById(R.id.cta_button_icon)
    private val progressBar: ProgressBar = findViewById(R.id.cta_button_progress)

    init {
        if (!isInEditMode) {
            // The focus-based label color set here is replaced by whatever render sets next. Edit
            // mode skips this block because Branded and ThemeManager are runtime lookups.
            val focusColor = Branded.focusColor

            label?.setTextColor(ThemeManager.getTextColor(focusColor))
            progressBar?.enforceProgressIsVisible(focusColor)
        }
    }

    override fun render(state: CallToActionButton.State) {
        visibility = View.VISIBLE
        // Exactly one of the spinner and the content group is visible at any time.
        if (state.isLoading) {
            contentGroup.hide()
            progressBar.show(true)
        } else {
            contentGroup.show(true)
            progressBar.hide(false)
        }
        label.text = state.label
        when (state.isSecondaryAction) {
            true -> {
                val color = ThemeManager.getAttributeColor(context, R.attr.primaryTextColor)
                // This resolves the attribute to a drawable resource id, which is then tinted so
                // the icon matches the label color.
                val iconDrawableRes = ThemeManager.getAttributeDrawable(context, state.iconResourceId)
                icon.setImageDrawable(
                    ThemeManager.getTintedDrawable(
                        context,
                        iconDrawableRes,
                        color
                    )
                )

                label.setTextColor(color)
            }
            false -> {
                icon.setImageResource(ThemeManager.getAttributeDrawable(context, state.iconResourceId))
                label.setTextColor(ThemeManager.getAttributeColor(context, R.attr.accentButtonPrimaryTextColor))
            }
        }

        contentGroup.isClickable = !state.isLoading
        // TimeUnit.SECONDS.toMillis(1) passes 1000 ms to the onClick extension. Every render
        // installs a new handler for the current state.
        contentGroup.onClick(TimeUnit.SECONDS.toMillis(1)) { state.actionHandler() }
        contentGroup.setBackgroundResource(
            ThemeManager.getAttributeDrawable(
                context, when (state.isSecondaryAction) {
                    true -> R.attr.outlinedButtonDrawable
                    false -> R.attr.accentButtonBackground
                }
            )
        )
    }
}
