/*
 * Base screen for one step of a subscription flow. It inflates a shared layout, lets each subclass
 * fill the content area through createContentView, and exposes title, description and logo setters
 * that also hide empty views or rewire the constraints. Loading and action-button helpers fade the
 * content area and a delayed progress bar, and on TV they also move focus. Views are looked up
 * through view on every access, so each accessor returns null before the view exists or after it
 * is destroyed. Steps report outcomes to their parent by posting a fragment result under one
 * shared key.
 */
package tv.vhx.ui.subscription.stepviews

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.setFragmentResult
import io.reactivex.disposables.CompositeDisposable
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.fadeIn
import tv.vhx.extension.fadeOut
import tv.vhx.tv.home.library.TvLibraryEmptyFragment
import tv.vhx.tv.home.settings.TvSettingsFragment
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper
import tv.vhx.util.connectivity.NetworkHelper

abstract class StepFragment: BaseFragment() {

    private val logoImageView: ImageView?
        get() = view?.findViewById(R.id.subscription_step_logo)

    protected val progressBar: View?
        get() = view?.findViewById(R.id.subscription_progress_bar)

    protected val contentView: ViewGroup?
        get() = view?.findViewById(R.id.subscription_step_content)

    val titleTextView: TextView?
        get() = view?.findViewById(R.id.subscription_step_title)

    val descriptionTextView: TextView?
        get() = view?.findViewById(R.id.subscription_step_description)

    val contentContainerView: RelativeLayout?
        get() = view?.findViewById(R.id.subscription_step_container_content)

    /**
     * Built lazily on first use by cloning the same layout, so context must be attached by then;
     * applying it puts the root back to the layout's own constraints with the logo visible.
     */
    private val imageViewVisibleConstraints by lazy {
        ConstraintSet().apply {
            clone(context, R.layout.subscription_step_view_layout)
            setVisibility(R.id.subscription_step_logo, View.VISIBLE)
        }
    }

    // Without a logo, title, description and content are stacked from the top of the parent
    private val imageViewHiddenConstraints by lazy {
        ConstraintSet().apply {
            clone(context, R.layout.subscription_step_view_layout)
            connect(R.id.subscription_step_title, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            clear(R.id.subscription_step_title, ConstraintSet.BOTTOM)
            setVerticalBias(R.id.subscription_step_title, 0.0f)
            setVerticalChainStyle(R.id.subscription_step_title, ConstraintSet.CHAIN_PACKED)
            clear(R.id.subscription_step_description, ConstraintSet.BOTTOM)
            connect(R.id.subscription_step_description, ConstraintSet.TOP, R.id.subscription_step_title, ConstraintSet.BOTTOM)
            connect(R.id.subscription_step_container_content, ConstraintSet.TOP, R.id.subscription_step_description, ConstraintSet.BOTTOM)
            connect(R.id.subscription_step_container_content, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            setVerticalBias(R.id.subscription_step_container_content, 0.0f)
        }
    }

    /**
     * On non-TV devices a drawable restores the logo constraints and shows the image, while null
     * switches the root to the stacked layout without a logo; the getter returns whatever the
     * image view currently holds.
     */
    var logoDrawable: Drawable?
        get() = logoImageView?.drawable

        set(value) {
            // Not needed on TV
            if (Device.isTv()) {
                return
            }

            val containerView = view?.findViewById<ConstraintLayout>(R.id.subscription_step_root)

            if (value != null) {
                // The nested lets mean that if the logo view is absent, neither the constraints
                // nor the image are applied.
                logoImageView?.let {
                    containerView?.let {
                        imageViewVisibleConstraints.applyTo(it)
                    }

                    it.setImageDrawable(value)
                }
            }
            else {
                containerView?.let {
                    imageViewHiddenConstraints.applyTo(it)
                }
            }
        }

    var title: CharSequence?
        get() = titleTextView?.text

        set(value) {
            titleTextView?.text = value
            // Blank text such as "  " counts as empty, so the view is set to GONE and takes no
            // space in the chain.
            titleTextView?.visibility = if(value == null || value.isBlank()) View.GONE else View.VISIBLE
        }

    var description: CharSequence?
        get() = descriptionTextView?.text

        set(value) {
            descriptionTextView?.text = value
            descriptionTextView?.visibility = if(value == null || value.isBlank()) View.GONE else View.VISIBLE
        }

    protected val compositeDisposable = CompositeDisposable()

    /**
     * Milliseconds that showLoading waits before the progress bar may appear; subclasses can
     * change it.
     */
    protected var loadingDelay: Long = 2000

    open val allowNavigation: Boolean
        get() = true

    abstract fun createContentView(container: ViewGroup?)
    open fun handleOwnAnimations(): Boolean = false

    private var isLoading = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without a parent, so the root gets no layout params from the container;
        // onViewCreated only widens them if some were assigned.
        return View.inflate(context, R.layout.subscription_step_view_layout, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        view.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT

        // Starting fully transparent and GONE lets the first delayed fadeIn reveal the bar from
        // zero.
        progressBar?.alpha = 0.0f
        progressBar?.visibility = View.GONE

        if(Device.type == Device.Type.TV) {
            // A black brand gate text colour picks the light theme's primary text colour; any
            // other value picks white.
            val color = if(Branded.tvIasGateTextColor == Color.BLACK) VHXApplication.getColor(R.color.light_theme_primary_text_color)
                        else VHXApplication.getColor(R.color.white)
            titleTextView?.setTextColor(color)
            descriptionTextView?.setTextColor(color)
        }

        // Assigning null runs the logoDrawable setter, which on non-TV applies the no-logo
        // constraints before subclass content is created; a subclass sets a drawable afterwards to
        // bring the logo back.
        logoDrawable = null
        createContentView(contentView)
    }

    override fun onResume() {
        super.onResume()

        // On TV the root view takes focus on every resume, except for the two excluded subclasses.
        if (Device.isTv() && this !is TvLibraryEmptyFragment && this !is TvSettingsFragment) {
            view?.requestFocus()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Becoming visible again ends any loading state left over from showLoading.
        if (!hidden) {
            hideLoading()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes every subscription subclasses added; clear leaves the composite reusable.
        compositeDisposable.clear()
    }

    open fun showActionButtons() {
        if (Device.type == Device.Type.TV) {

            contentView?.fadeIn()

            contentView?.let {
                if (!it.isFocused) {
                    // The focus request is posted to run after the current frame, and it re-reads
                    // contentView when it runs.
                    it.post {
                        contentView?.requestFocus()
                    }
                }
            }
        }
    }

    /**
     * Only TV does anything here; on other devices the content is left as is and onEndAction is
     * never invoked.
     */
    open fun hideActionButtons(animate: Boolean = true, onEndAction: () -> Unit = {}) {
        if (Device.type == Device.Type.TV) {
            if (animate) {
                contentView?.let {
                    it.fadeOut {
                        onEndAction()
                    }
                }
            } else {
                contentView?.alpha = 0.0f
                contentView?.visibility = View.INVISIBLE
                onEndAction.invoke()
            }
        }
    }

    /**
     * On TV, the content fades out, updateBlock runs once it is hidden, then the content fades
     * back in and is refocused.
     */
    fun updateActionButtons(updateBlock: () -> Unit) {
        hideActionButtons(
            onEndAction = {
                updateBlock()
                showActionButtons()
            }
        )
    }

    /**
     * Picks the connection-issue message when a network is available and the no-connection message
     * otherwise.
     */
    open fun showNetworkError() {
        ToastHelper.showToast(
            context,
            if (NetworkHelper.isNetworkAvailable(context)) R.string.general_errors_connection_issue_message_error else R.string.general_no_connection_error
        )
    }

    open fun showLoading() {
        isLoading = true

        contentView?.fadeOut()

        // With the default 2000 ms, a hideLoading call after 500 ms sets isLoading to false, so
        // this delayed check skips the fade and the bar never appears.
        progressBar?.postDelayed({
            // Only show the progress bar if loading is still ongoing after the delay
            if (isLoading) {
                progressBar?.fadeIn()
            }
        }, loadingDelay)
    }

    open fun hideLoading() {
        contentView?.fadeIn()

        progressBar?.fadeOut()

        // The flag is cleared here, so any delayed check from showLoading that is still pending
        // finds it false.
        isLoading = false
    }

    fun setTitle(titleRes: Int) {
        title = VHXApplication.context.getString(titleRes)
    }

    fun setDescription(descriptionRes: Int) {
        description = VHXApplication.context.getString(descriptionRes)
    }

    protected fun sendStepEvent(event: String, bundle: Bundle = Bundle()) {
        // The event name is stored under the same string as the request key, so the listener reads
        // it from the bundle it receives.
        bundle.putString("GateFragment.stepEvent", event)
        setFragmentResult("GateFragment.stepEvent", bundle)
    }

    /**
     * Reports the back press as not consumed by this step.
     */
    override fun onBackPressed(): Boolean = false
}
