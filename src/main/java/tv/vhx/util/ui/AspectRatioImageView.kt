/*
 * Lets the image view measure as usual and then recomputes one side from the other by a ratio that
 * defaults to 16:9. Each setter stores its value and requests a new layout, so the change shows on
 * the next measure pass.
 */
package tv.vhx.util.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view whose height follows its width (or its width its height) by the aspect ratio,
 * width over height.
 */
class AspectRatioImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    enum class AspectRatioConstraintBase { WIDTH, HEIGHT }

    private var aspectRatio = 16f / 9f
    private var constraintBase = AspectRatioConstraintBase.WIDTH

    fun setAspectRatio(ratio: Float) {
        aspectRatio = ratio
        requestLayout()
    }

    fun setAspectRatioConstraintBase(base: AspectRatioConstraintBase) {
        constraintBase = base
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // A side measured as 0 leaves the measurement untouched. With width 1600 and 16:9 the
        // height becomes 900; toInt drops any fraction.
        if (constraintBase == AspectRatioConstraintBase.WIDTH && measuredWidth > 0) {
            setMeasuredDimension(measuredWidth, (measuredWidth / aspectRatio).toInt())
        } else if (constraintBase == AspectRatioConstraintBase.HEIGHT && measuredHeight > 0) {
            setMeasuredDimension((measuredHeight * aspectRatio).toInt(), measuredHeight)
        }
    }
}
