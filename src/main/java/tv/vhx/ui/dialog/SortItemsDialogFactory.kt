/*
 * Builds a themed single-choice dialog that lists the given orderings by their string labels and
 * checks the state's current one. A tap passes the chosen ordering to the state's callback and
 * closes the dialog.
 */
package tv.vhx.ui.dialog

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import tv.vhx.R

/**
 * The dialog that picks the order of a list.
 */
object SortItemsDialogFactory {

    enum class Ordering(@StringRes val label: Int, val queryValue: String) {
        Default(R.string.sort_items_default_text, "default"),
        ScheduledDate(R.string.sort_items_scheduled_date_text, "scheduled_date"),
        Alphabetical(R.string.sort_items_alphabetical_text, "alphabetical")
    }

    data class State(
        val orderings: List<Ordering>,
        val onOrderingChanged: (Ordering) -> Unit,
        val ordering: Ordering = Ordering.Default
    )

    /**
     * indexOf gives -1 when the current ordering is not among those offered, and then no item is
     * checked.
     */
    fun create(context: Context, state: State): AlertDialog = AlertDialog.Builder(context, R.style.ThemedDialog)
        .setTitle(R.string.sort_items_title_text)
        .setSingleChoiceItems(state.orderings.map { context.getString(it.label) }.toTypedArray(), state.orderings.indexOf(state.ordering)) { dialog, which ->
            state.onOrderingChanged(state.orderings[which])
            dialog.dismiss()
        }
        .create()
}
