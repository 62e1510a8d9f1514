/*
 * A vertical layout holding an EditText and an error TextView, inflated from line_edit_text. The
 * XML hint and inputType are forwarded to the inner field. Validation passes the text to a
 * replaceable validator, which accepts everything by default. A failure shows the styleable error
 * text, and a pass hides the error line. By default every edit validates; with
 * validateWhileEditing off, an edit only clears the error.
 */
package tv.vhx.ui.subscription.utils

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import tv.vhx.R

/**
 * A text field with its error line. The validator decides what is valid; the error shows the
 * field's error text once a validation fails.
 */
class LineEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    val editText: EditText
    private val errorView: TextView
    private val defaultErrorMessage: String?

    var validateWhileEditing = true
    var onTextChangedAction: (() -> Unit)? = null
    var onEditingDoneAction: ((TextView, Int) -> Unit)? = null
    private var textValidator: (String?) -> Boolean = { true }

    /**
     * Reads as null while the error line is hidden, even if it still holds text. Setting null
     * hides the line.
     */
    var errorMessage: String?
        get() = errorView.text?.toString()?.takeIf { errorView.visibility == VISIBLE }
        set(value) {
            errorView.text = value
            errorView.visibility = if (value == null) GONE else VISIBLE
        }

    val text: String?
        get() = editText.text?.toString()

    init {
        orientation = VERTICAL
        inflate(context, R.layout.line_edit_text, this)
        editText = findViewById(R.id.line_edit_text_field)
        errorView = findViewById(R.id.line_edit_text_error)
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.hint, android.R.attr.inputType)).apply {
            editText.hint = getText(0)
            // Keeps the field's own input type when the attribute is absent.
            editText.inputType = getInt(1, editText.inputType)
            recycle()
        }
        // Null when the attribute is not set. A failed validation then sets a null error, which
        // leaves the line hidden.
        defaultErrorMessage = context.obtainStyledAttributes(attrs, R.styleable.LineEditText).run {
            getString(R.styleable.LineEditText_errorText).also { recycle() }
        }
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Validation runs before onTextChangedAction, so the action sees the updated error
                // state.
                if (validateWhileEditing) validate() else errorMessage = null
                onTextChangedAction?.invoke()
            }
        })
        // Returns true, consuming the event, only for the Done action. Other actions fall through
        // to the default handling.
        editText.setOnEditorActionListener { view, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_DONE).also { done -> if (done) onEditingDoneAction?.invoke(view, actionId) }
        }
    }

    fun setTextValidator(validator: (String?) -> Boolean) {
        textValidator = validator
    }

    fun validate(): Boolean = textValidator(text).also { valid -> errorMessage = if (valid) null else defaultErrorMessage }
}
