/*
 * Final step of the flow; it always ends by sending "GateFragment.allSet" to the parent. On TV it
 * inflates a start-watching button and enables a back callback, and both send that event. On other
 * devices it runs its own fade of the title and description and posts the event three seconds
 * after each resume, cancelling it on pause. The flag passed to newInstance chooses between the
 * two description texts.
 */
package tv.vhx.ui.subscription.stepviews

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.fadeOut
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.util.Device

class SuccessStepFragment : StepFragment() {

    companion object {

        const val ITEM_UNLOCKED_EXTRA = "SuccessStepFragment.itemUnlockedExtra"

        private const val SUCCESS_MESSAGE_INTERVAL = 3000L

        /**
         * True selects the description text for an item the user already had.
         */
        fun newInstance(itemAlreadyUnlocked: Boolean): SuccessStepFragment {
            return SuccessStepFragment().apply {
                arguments = bundleOf(
                    ITEM_UNLOCKED_EXTRA to itemAlreadyUnlocked
                )
            }
        }
    }

    private var startWatchingButton: TvIasActionView? = null

    var finish: (() -> Unit)? = null

    /**
     * A single shared instance, so removeCallbacks in onPause cancels exactly the post made in
     * onResume.
     */
    private val finishRunnable = Runnable {
        sendStepEvent("GateFragment.allSet")
    }

    override fun getScreen(): Screen {
        return Screen.LOGIN_SUCCESSFUL
    }

    override fun createContentView(container: ViewGroup?) {
        if (Device.type == Device.Type.TV) {
            View.inflate(context, R.layout.tv_subscription_success, container)

            setTitle(R.string.subscription_success_title_text)

            if (arguments?.getBoolean(ITEM_UNLOCKED_EXTRA) == true) {
                setDescription(R.string.subscription_success_description_already_had_item_text)
            } else {
                setDescription(R.string.subscription_success_description_text)
            }

            // Found through view because the layout was inflated into the content container of the
            // inflated root.
            startWatchingButton = view?.findViewById(R.id.start_watching)

            startWatchingButton?.requestFocus()

            startWatchingButton?.setOnClickListener {
                finishRunnable.run()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The callback is enabled only on TV, and it is tied to this fragment's lifecycle; on
        // other devices it is added but stays disabled.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(Device.isTv()) {
            override fun handleOnBackPressed() {
                sendStepEvent("GateFragment.allSet")
            }
        })
    }

    /**
     * Non-TV devices return true and so run the fade sequence in onViewCreated; TV returns the
     * base value, false.
     */
    override fun handleOwnAnimations(): Boolean {
        return when(Device.type) {
            Device.Type.TV -> super.handleOwnAnimations()
            else -> true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Title and description fade out together; when the description's fade ends it gets its
        // text back at full opacity and the title is faded in over 300 ms.
        if (handleOwnAnimations()) {
            progressBar?.fadeOut()

            descriptionTextView?.let {
                it.fadeOut {
                    it.text = requireContext().getString(if (arguments?.getBoolean(ITEM_UNLOCKED_EXTRA) == true) {
                        R.string.subscription_success_description_already_had_item_text
                    } else {
                        R.string.subscription_success_description_text
                    })
                    it.visibility = View.VISIBLE
                    it.alpha = 1.0f

                    titleTextView
                        ?.animate()
                        ?.alpha(1.0f)
                        ?.setDuration(300)
                        ?.withStartAction {
                            titleTextView?.visibility = View.VISIBLE
                        }
                        ?.start()
                }
            }

            titleTextView?.let {
                it.fadeOut {
                    it.text = requireContext().getString(R.string.subscription_success_title_text)
                    it.visibility = View.VISIBLE
                    it.alpha = 1.0f
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        if (Device.type != Device.Type.TV) {
            // Each resume restarts the full 3000 ms; for example, pausing after 1 s removes the
            // pending post, and the next resume waits another 3 s before sending the event.
            VHXApplication.uiHandler.postDelayed(finishRunnable, SUCCESS_MESSAGE_INTERVAL)
        }
    }

    override fun onPause() {
        super.onPause()
        VHXApplication.uiHandler.removeCallbacks(finishRunnable)
    }

    /**
     * The success step always reports that navigation is not allowed.
     */
    override val allowNavigation: Boolean
        get() = false
}
