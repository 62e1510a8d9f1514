package tv.vhx

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.Device

/**
 * A screen that tablets show as a modal: its content centred over a dimmed background, which closes
 * it when tapped. Phones, and tablets where [setUseModalLayout] turns it off, show the content over
 * the whole screen.
 */
abstract class ModalBaseFragment : BaseFragment(), AuthenticationObserver {

    private var dimBackground: View? = null
    private var content: View? = null

    open fun onDimBackgroundPressed() = Unit

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) = Unit

    /**
     * The width of the modal: a fixed share of the smaller screen side on tablets, the whole width
     * on phones.
     */
    fun getModalWidth(): Int =
        if (Device.isTablet()) (Device.getSmallerScreenDimension() * MODAL_WIDTH_SHARE).toInt() else resources.displayMetrics.widthPixels

    fun createModalContainer(inflater: LayoutInflater, content: View, container: ViewGroup?): View {
        val modal = FrameLayout(inflater.context)
        dimBackground = View(inflater.context).apply {
            setBackgroundColor(DIM_COLOR)
            setOnClickListener { onDimBackgroundPressed() }
        }
        modal.addView(dimBackground, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        modal.addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        this.content = content
        setUseModalLayout(Device.isTablet())
        return modal
    }

    fun setUseModalLayout(useModalLayout: Boolean) {
        dimBackground?.visibility = if (useModalLayout) View.VISIBLE else View.GONE
        content?.let {
            it.layoutParams = (it.layoutParams as FrameLayout.LayoutParams).apply {
                width = if (useModalLayout) getModalWidth() else FrameLayout.LayoutParams.MATCH_PARENT
            }
        }
    }

    private companion object {
        const val MODAL_WIDTH_SHARE = 0.9f
        val DIM_COLOR = Color.argb(0x99, 0, 0, 0)
    }
}
