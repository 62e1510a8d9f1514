package tv.vhx.dialog

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

/**
 * A list of the issue labels; reports the index chosen, then the dismissal, which also follows a
 * choice.
 */
fun Fragment.showIssuesPicker(items: Array<String>, onItemSelected: (Int) -> Unit, onDismiss: () -> Unit) {
    // onDismiss runs on every close, after onItemSelected when an item was picked.
    AlertDialog.Builder(requireContext())
        .setItems(items) { _, index -> onItemSelected(index) }
        .setOnDismissListener { onDismiss() }
        .show()
}
