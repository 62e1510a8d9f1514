/*
 * Switches the video details between its three states by rebuilding the player container's
 * constraints on the given ConstraintLayout, then showing or hiding the views that belong to each
 * state. applyConstraints records the state so isCollapsed can report it; nothing moves until that
 * call.
 */
package tv.vhx.video

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isVisible
import tv.vhx.R

/**
 * Lays the video details out in one of three states: EXPANDED, the player at the top at 16:9 over
 * the tabs; FULL_SCREEN, the player alone over the whole screen; COLLAPSED, a bar of the modal's
 * width at the bottom that shows the video's thumbnail and titles in place of the player.
 */
class VideoDetailConstraints(context: Context, private val modalWidth: Int) {

    enum class State { EXPANDED, FULL_SCREEN, COLLAPSED }

    private val collapsedHeight = context.resources.getDimensionPixelSize(R.dimen.video_details_collapsed_height)

    var state = State.EXPANDED
        private set

    val isCollapsed: Boolean
        get() = state == State.COLLAPSED

    fun applyConstraints(container: ConstraintLayout, state: State) {
        this.state = state
        val player = R.id.video_player_container
        val parent = ConstraintSet.PARENT_ID
        ConstraintSet().apply {
            clone(container)
            // clear drops every constraint left from the previous state, so each state starts from
            // only the start and end connections set next.
            clear(player)
            connect(player, ConstraintSet.START, parent, ConstraintSet.START)
            connect(player, ConstraintSet.END, parent, ConstraintSet.END)
            when (state) {
                State.EXPANDED -> {
                    constrainWidth(player, ConstraintSet.MATCH_CONSTRAINT)
                    constrainHeight(player, ConstraintSet.MATCH_CONSTRAINT)
                    // Width matches the parent and height follows at 16:9, so a 1080 px wide
                    // container gives a player about 608 px tall, pinned to the top.
                    setDimensionRatio(player, "16:9")
                    connect(player, ConstraintSet.TOP, parent, ConstraintSet.TOP)
                }
                State.FULL_SCREEN -> {
                    constrainWidth(player, ConstraintSet.MATCH_CONSTRAINT)
                    constrainHeight(player, ConstraintSet.MATCH_CONSTRAINT)
                    connect(player, ConstraintSet.TOP, parent, ConstraintSet.TOP)
                    connect(player, ConstraintSet.BOTTOM, parent, ConstraintSet.BOTTOM)
                }
                State.COLLAPSED -> {
                    // Fixed pixel sizes, the modal width from the constructor and the collapsed
                    // height from resources, anchored at the bottom.
                    constrainWidth(player, modalWidth)
                    constrainHeight(player, collapsedHeight)
                    connect(player, ConstraintSet.BOTTOM, parent, ConstraintSet.BOTTOM)
                }
            }
            val detailsVisibility = if (state == State.EXPANDED) View.VISIBLE else View.GONE
            setVisibility(R.id.tab_layout, detailsVisibility)
            setVisibility(R.id.view_pager, detailsVisibility)
            applyTo(container)
        }
        // These two views are toggled outside the constraint set; the safe call skips either one
        // when the layout has no view with that id.
        container.findViewById<View>(R.id.player_view)?.isVisible = state != State.COLLAPSED
        container.findViewById<View>(R.id.video_details_collapsed_bar)?.isVisible = state == State.COLLAPSED
    }
}
