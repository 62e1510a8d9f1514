/*
 * Shows the app's name in large centred white text on the splash colour, filling the screen while
 * it is shown.
 */
package tv.vhx.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import tv.vhx.R

/**
 * The brand's splash over the screen at start: its name on the splash colour.
 */
class SplashScreenFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply {
            // The id lets the view be found in the hierarchy.
            id = R.id.splash_screen
            setText(R.string.app_name)
            textSize = 32f
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, R.color.white))
            setBackgroundColor(ContextCompat.getColor(context, R.color.splash_background))
            // Being clickable, the view takes touches so they do not reach the views beneath it.
            isClickable = true
        }
}
