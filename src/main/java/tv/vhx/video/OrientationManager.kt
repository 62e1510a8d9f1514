package tv.vhx.video

import android.content.Context
import android.content.pm.ActivityInfo
import android.provider.Settings
import android.view.OrientationEventListener

/**
 * Gives the screen's orientation back to the sensor after the app fixed it (as for fullscreen): once
 * the device is turned to the other orientation, and only with auto-rotation on. Nothing is given
 * back while disabled, or between onPause and onResume.
 */
class OrientationManager(context: Context, private val setOrientation: (Int) -> Unit) {

    private var lastPortrait: Boolean? = null

    private val listener = object : OrientationEventListener(context) {
        override fun onOrientationChanged(degrees: Int) {
            if (degrees == ORIENTATION_UNKNOWN) return
            // Within TILT degrees of 0 or 180 counts as portrait, and of 90 or 270 as landscape.
            // For example, 45 is neither and is ignored.
            val portrait = degrees < TILT || degrees > 360 - TILT || degrees in 180 - TILT..180 + TILT
            val landscape = degrees in 90 - TILT..90 + TILT || degrees in 270 - TILT..270 + TILT
            if (!portrait && !landscape) return
            // The first reading after enable only records a side. A later reading on the other
            // side hands the orientation back and stops listening.
            if (lastPortrait != null && lastPortrait != portrait) {
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                disable()
            }
            lastPortrait = portrait
        }
    }

    fun disable() {
        listener.disable()
        // Cleared so that the next enable starts by recording a side again.
        lastPortrait = null
    }

    fun onResume(context: Context) {
        val autoRotate = Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
        // Listens only when system auto-rotate is on and the sensor can report orientation.
        if (autoRotate && listener.canDetectOrientation()) listener.enable()
    }

    fun onPause(context: Context) = disable()

    /**
     * Lets the sensor decide again at once.
     */
    fun undoOrientationChanges() {
        disable()
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
    }

    private companion object {
        const val TILT = 20
    }
}
