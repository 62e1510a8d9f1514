/*
 * Builds a step screen from its arguments: a title, an optional description and a vertical column
 * of TvIasActionView buttons, each of which sends its step event when clicked. newInstance packs
 * the actions into two parallel lists, one of labels and one of events. createContentView zips
 * these lists back into pairs.
 */
package tv.vhx.ui.subscription.stepviews

import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import tv.vhx.R
import tv.vhx.extension.inflate
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.util.onClick

/**
 * A step that offers a few actions, each a button that sends its step event.
 */
class ActionsStepFragment : StepFragment() {

    override fun createContentView(container: ViewGroup?) {
        val arguments = requireArguments()
        title = arguments.getCharSequence(TITLE_KEY)
        description = arguments.getCharSequence(DESCRIPTION_KEY)
        val buttons = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // With a null container, the buttons are built but never shown.
        container?.addView(buttons)
        val events = arguments.getStringArrayList(EVENTS_KEY).orEmpty()
        // zip stops at the shorter list, so two labels with one event give one button, and a
        // missing list reads as empty and gives none.
        arguments.getCharSequenceArrayList(LABELS_KEY).orEmpty().zip(events).forEach { (label, event) ->
            (buttons.inflate(R.layout.subscription_action_button) as TvIasActionView).apply {
                title = label
                // Each listener captures its own event string.
                onClick { sendStepEvent(event) }
                buttons.addView(this)
            }
        }
    }

    companion object {
        private const val TITLE_KEY = "ActionsStepFragment.title"
        private const val DESCRIPTION_KEY = "ActionsStepFragment.description"
        private const val LABELS_KEY = "ActionsStepFragment.labels"
        private const val EVENTS_KEY = "ActionsStepFragment.events"

        /**
         * Each action is its label and the step event it sends.
         */
        fun newInstance(title: CharSequence, description: CharSequence?, vararg actions: Pair<CharSequence, String>) =
            ActionsStepFragment().apply {
                // Labels and events are stored as ArrayLists so the Bundle can hold them. Position
                // i of one list pairs with position i of the other.
                arguments = bundleOf(
                    TITLE_KEY to title,
                    DESCRIPTION_KEY to description,
                    LABELS_KEY to ArrayList(actions.map { it.first }),
                    EVENTS_KEY to ArrayList(actions.map { it.second })
                )
            }
    }
}
