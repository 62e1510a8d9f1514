package tv.vhx.ui.subscription.utils

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * A touch on the container outside the fields hides the keyboard and leaves the fields.
 */
@SuppressLint("ClickableViewAccessibility")
fun dismissKeyboardOnTouchFor(container: View, editTexts: List<EditText>) {
    // Acts on ACTION_DOWN only. The rest of the gesture passes through untouched.
    container.setOnTouchListener { view, event ->
        if (event.action == MotionEvent.ACTION_DOWN) {
            (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
            editTexts.forEach { it.clearFocus() }
        }
        // Returns false so the touch is not consumed and the container still handles it as usual.
        false
    }
}
