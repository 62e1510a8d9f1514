package tv.vhx.tv.home.search.ui

import android.content.Context
import android.speech.SpeechRecognizer
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import androidx.leanback.widget.SearchBar
import tv.vhx.R

/**
 * Leanback's search bar, with its text field and speech orb at hand.
 */
class TvSearchBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SearchBar(context, attrs) {
    /** Voice search only where the device can recognise speech. */
    val allowVoiceSearch: Boolean get() = SpeechRecognizer.isRecognitionAvailable(context)

    /**
     * These are ids from leanback's own search bar layout.
     */
    val searchField: EditText get() = findViewById(R.id.lb_search_text_editor)

    /**
     * May be null; the focus listener below then skips it.
     */
    val speechOrb: View? get() = findViewById(R.id.lb_search_bar_speech_orb)

    /**
     * Tells whether the field or the orb holds the focus, each time that changes.
     */
    fun setOnFocusChanged(listener: (Boolean) -> Unit) {
        // Wraps each view's existing listener rather than replacing it.
        listOfNotNull(searchField, speechOrb).forEach { view ->
            // The bar's own listener keeps working first.
            val own = view.onFocusChangeListener
            view.setOnFocusChangeListener { v, hasFocus ->
                own?.onFocusChange(v, hasFocus)
                // Reports the bar as a whole. Moving from the field to the orb can report false,
                // then true.
                listener(searchField.hasFocus() || speechOrb?.hasFocus() == true)
            }
        }
    }
}
