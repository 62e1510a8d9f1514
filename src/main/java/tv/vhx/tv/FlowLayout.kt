/*
 * Measures every child with its margins, then runs one shared walk, placeChildren, twice.
 * onMeasure runs it without placing anything, to learn the widest line and the summed line
 * heights. onLayout runs it again to lay each child out at the offsets it yields, shifted by the
 * padding. Both passes must see the same measured sizes and an equal width, or the lines break in
 * different places. The layout params overrides make every child carry MarginLayoutParams, which
 * the walk casts to.
 */
package tv.vhx.tv

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Lays its children out left to right, each with its margins, and wraps them onto a new line when
 * the width runs out.
 */
class FlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        // An unspecified width puts no bound on a line, so all children land on one line.
        // Otherwise the lines get the spec's size less the horizontal padding.
        val maxWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
            else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val (width, height) = placeChildren(maxWidth) { _, _, _ -> }
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec))
    }

    /**
     * measureChildren calls this for each child that is not gone. Going through
     * measureChildWithMargins subtracts the margins and padding from the space a child may take.
     */
    override fun measureChild(child: View, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        measureChildWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        placeChildren(r - l - paddingLeft - paddingRight) { child, left, top ->
            child.layout(paddingLeft + left, paddingTop + top, paddingLeft + left + child.measuredWidth, paddingTop + top + child.measuredHeight)
        }
    }

    /**
     * Hands each measured, visible child to [place] at its place within [width], and returns the
     * widest line and the total height.
     */
    private fun placeChildren(width: Int, place: (child: View, left: Int, top: Int) -> Unit): Pair<Int, Int> {
        var x = 0
        var y = 0
        var lineHeight = 0
        var widest = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i).takeIf { it.visibility != View.GONE } ?: continue
            val params = child.layoutParams as MarginLayoutParams
            val childWidth = params.leftMargin + child.measuredWidth + params.rightMargin
            // A line breaks only when it already holds a child, so a child wider than the whole
            // width still gets a line of its own. E.g. with width 300 and children 120 wide with
            // their margins, the third starts at x 240; 240 + 120 > 300, so it opens a new line at
            // y equal to the first line's height.
            if (x > 0 && x + childWidth > width) {
                x = 0
                y += lineHeight
                lineHeight = 0
            }
            place(child, x + params.leftMargin, y + params.topMargin)
            x += childWidth
            widest = maxOf(widest, x)
            lineHeight = maxOf(lineHeight, params.topMargin + child.measuredHeight + params.bottomMargin)
        }
        // Both values include margins but no padding; callers add the padding.
        return widest to y + lineHeight
    }

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams
}
