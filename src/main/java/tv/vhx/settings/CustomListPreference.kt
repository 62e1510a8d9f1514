package tv.vhx.settings

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference

/**
 * A list whose choice is kept by its owner: the dialog checks the entry value that
 * [setGetSelectedValue] reports and hands the chosen entry value to [setItemSelectedListener]. The
 * [value] holds the label of the choice and is shown as the summary.
 */
class CustomListPreference(context: Context, attrs: AttributeSet?) : ListPreference(context, attrs) {
    private var itemSelectedListener: ((String) -> Unit)? = null
    private var getSelectedValue: (() -> String)? = null

    fun setItemSelectedListener(listener: (String) -> Unit) {
        itemSelectedListener = listener
    }

    fun setGetSelectedValue(getter: () -> String) {
        getSelectedValue = getter
    }

    /**
     * The summary is the label held in value, not the checked entry.
     */
    override fun getSummary(): CharSequence? = value

    override fun onClick() {
        // -1 when no getter is set or no entry value matches, so no entry is checked.
        val selected = entryValues.indexOfFirst { it == getSelectedValue?.invoke() }
        AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(entries, selected) { dialog, which ->
                dialog.dismiss()
                // value is not changed here; the listener's owner keeps the choice.
                itemSelectedListener?.invoke(entryValues[which].toString())
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
