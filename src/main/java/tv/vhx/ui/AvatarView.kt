/*
 * Stacks a picture over the initials of a name on a round background. When there is no address,
 * the picture is hidden and the initials show.
 */
package tv.vhx.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import tv.vhx.R
import tv.vhx.util.imaging.loadImage

/**
 * A user's picture, or the initials of the user's name over a plain circle when there is none.
 */
class AvatarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val initials = TextView(context).apply {
        gravity = Gravity.CENTER
        setBackgroundResource(R.drawable.avatar_background)
        setTextColor(0xFFFFFFFF.toInt())
    }
    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    init {
        addView(initials, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The image is added last so it is drawn over the initials.
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun loadAvatarFromUrl(url: String?) {
        image.visibility = if (url.isNullOrBlank()) GONE else VISIBLE
        if (!url.isNullOrBlank()) image.loadImage(url)
    }

    fun setInitialsFromString(name: String?) {
        // For example "ada  lovelace byron" gives "AL": blank parts from double spaces are dropped
        // and at most 2 words count. Null gives no text.
        initials.text = name.orEmpty().split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
    }
}
