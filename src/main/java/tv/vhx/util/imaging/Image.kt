package tv.vhx.util.imaging

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import tv.vhx.R

/**
 * The placeholder stays when the URL is blank or fails to load. Loads through the application, as
 * the TV details background does, so that no request fragment joins the activity's fragments.
 */
fun ImageView.loadImage(url: String?, placeholder: Drawable?) {
    // A blank URL becomes a null model, which Glide shows as a failed load, so the placeholder
    // stays in place.
    Glide.with(context.applicationContext).load(url?.takeIf { it.isNotBlank() }).placeholder(placeholder).error(placeholder).into(this)
}

/**
 * Same as above, with a drawable resource that defaults to the app's image placeholder.
 */
fun ImageView.loadImage(url: String?, @DrawableRes placeholder: Int = R.drawable.image_placeholder) {
    Glide.with(context.applicationContext).load(url?.takeIf { it.isNotBlank() }).placeholder(placeholder).error(placeholder).into(this)
}
