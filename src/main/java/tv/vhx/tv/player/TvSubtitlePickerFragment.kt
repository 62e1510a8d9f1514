/*
 * Shows a guided step with one checkable action per subtitle choice and reports the pick through a
 * listener set before it is shown. Action ids are positions minus one, so the listener gets track
 * indexes directly, with -1 for Off. The dismiss listener runs when the fragment is destroyed,
 * whether or not anything was picked.
 */
package tv.vhx.tv.player

import android.os.Bundle
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import tv.vhx.R

/**
 * Picks the subtitles: "Off" (index -1), then the text tracks labelled in "text_track_array"; the one at
 * "current_text_track_index" is checked. A pick closes the picker.
 */
class TvSubtitlePickerFragment : GuidedStepSupportFragment() {
    /**
     * No-op defaults, so a listener that was never set is simply skipped.
     */
    private var onSubtitleSelected: (Int) -> Unit = {}
    private var onDismiss: () -> Unit = {}

    fun setSubtitleSelectedListener(listener: (Int) -> Unit) {
        onSubtitleSelected = listener
    }

    fun setOnDismissListener(listener: () -> Unit) {
        onDismiss = listener
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?) =
        GuidanceStylist.Guidance(getString(R.string.tv_subtitles_title), null, null, null)

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // With no arguments or no stored index this falls back to -1, which checks Off.
        val current = arguments?.getInt("current_text_track_index", -1) ?: -1
        val labels = listOf(getString(R.string.tv_subtitles_off)) + arguments?.getStringArrayList("text_track_array").orEmpty()
        // For labels Off, English and French with index 1, the ids are -1, 0 and 1 and French is
        // checked; all share one check set, so only one shows checked.
        labels.forEachIndexed { position, label ->
            actions.add(GuidedAction.Builder(requireContext()).id(position - 1L).title(label)
                .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID).checked(position - 1 == current).build())
        }
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        // Reports the id first, then closes the guided steps.
        onSubtitleSelected(action.id.toInt())
        finishGuidedStepSupportFragments()
    }

    /**
     * Runs on every destroy, including the one that follows a pick, so a caller gets dismiss after
     * select.
     */
    override fun onDestroy() {
        super.onDestroy()
        onDismiss()
    }
}
