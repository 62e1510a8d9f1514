package tv.vhx.tv.player

// Throw-away placeholder for helper tv2's TvPlaybackFragment, so branch tv1 compiles; deleted at merge.

import android.view.KeyEvent
import android.view.MotionEvent
import androidx.fragment.app.Fragment

class TvPlaybackFragment : Fragment() {
    fun onGenericMotionEvent(event: MotionEvent?): Boolean = false
    fun dispatchKeyEvent(event: KeyEvent?): Boolean = false
}
