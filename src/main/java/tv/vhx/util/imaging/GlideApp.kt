package tv.vhx.util.imaging

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * The app's entry to Glide, in the place of the one Glide's annotation processor would generate.
 */
object GlideApp {
    /**
     * Glide ties each request to a lifecycle taken from this context.
     */
    fun with(context: Context): RequestManager = Glide.with(context)
}
