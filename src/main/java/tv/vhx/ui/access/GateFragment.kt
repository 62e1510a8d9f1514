package tv.vhx.ui.access

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import io.reactivex.disposables.CompositeDisposable
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.stackTag
import tv.vhx.ui.subscription.stepviews.StepFragment

/**
 * A full-screen flow of steps (sign-in, purchase ...) shown over the app. The host adds a gate to
 * its back stack under the gate's stack tag; closing the gate pops it with all that came after it.
 */
abstract class GateFragment : Fragment() {

    /**
     * Cleared only in onDestroy, so subscriptions last across view recreation.
     */
    protected val compositeDisposable = CompositeDisposable()

    /**
     * The analytics screen the gate was opened from, stored in the arguments as "<class>.screen".
     */
    val screen: Screen?
        get() = arguments?.getString("${javaClass.simpleName}.screen")?.let { Screen.valueOf(it) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.gate_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back pops the gate's own step stack, not the host's.
        getView(NavButton.BACK)?.setOnClickListener { childFragmentManager.popBackStack() }
        getView(NavButton.CLOSE)?.setOnClickListener { closeGateStack() }
        getView(NavButton.FINISH_LATER)?.setOnClickListener { closeGateStack() }
        setVisibleNavButtons(null, NavButton.CLOSE)
        // The buttons follow the child back stack, and back appears once there is more than one
        // step.
        childFragmentManager.addOnBackStackChangedListener { updateNavButtons() }
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.clear()
    }

    fun <T : View> findViewById(@IdRes id: Int): T? = view?.findViewById(id)

    fun getView(navButton: NavButton): View? = findViewById(navButton.viewId)

    /**
     * Shows only the given buttons: one on the left, one on the right.
     */
    fun setVisibleNavButtons(left: NavButton?, right: NavButton?) {
        NavButton.values().forEach { getView(it)?.visibility = if (it == left || it == right) View.VISIBLE else View.GONE }
    }

    /**
     * Shows the step in the gate's content, on the gate's own back stack.
     */
    open fun navigateTo(stepFragment: StepFragment, launchAnimation: LaunchAnimation? = null): FragmentTransaction =
        childFragmentManager.beginTransaction().apply {
            launchAnimation?.applyToTransaction(this)
            // Each step is tagged and stacked under its stack tag.
            replace(R.id.gate_fragment_content, stepFragment, stepFragment.stackTag)
            addToBackStack(stepFragment.stackTag)
            commit()
        }

    /**
     * The first step of a gate resumes an unsent receipt; gates with steps of their own open them.
     */
    open fun openFirstStep(onOpened: () -> Unit) {
        // With no unsent receipt nothing opens, but onOpened is still called.
        if (VHXApplication.preferences.unsentReceiptData != null) navigateTo(ReceiptAssociationStepFragment())
        onOpened()
    }

    /**
     * The auth gate goes over this one, in the same container, so that its result reaches this
     * gate through the shared fragment manager.
     */
    fun navigateToAuthGate(firstStep: AuthGateFragment.FirstStep) {
        val authGate = AuthGateFragment.newInstance(firstStep)
        // Added, not replaced, so this gate stays under the auth gate. The container is this
        // gate's parent view, which must have an id.
        parentFragmentManager.beginTransaction()
            .add((requireView().parent as View).id, authGate, authGate.stackTag)
            .addToBackStack(authGate.stackTag)
            .commit()
    }

    fun closeGateStack() {
        // Inclusive: pops this gate's entry and every entry added after it, such as an auth gate
        // opened over it.
        parentFragmentManager.popBackStack(stackTag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * Loads the content again by building the view anew.
     */
    fun retryContentLoad() {
        // Each commitNow runs at once, so the view is destroyed before it is built again and
        // onViewCreated runs anew.
        parentFragmentManager.beginTransaction().detach(this).commitNow()
        parentFragmentManager.beginTransaction().attach(this).commitNow()
    }

    private fun updateNavButtons() {
        val step = childFragmentManager.findFragmentById(R.id.gate_fragment_content) as? StepFragment
        when {
            // A step that forbids navigation hides both buttons, whatever the stack depth.
            step != null && !step.allowNavigation -> setVisibleNavButtons(null, null)
            childFragmentManager.backStackEntryCount > 1 -> setVisibleNavButtons(NavButton.BACK, NavButton.CLOSE)
            else -> setVisibleNavButtons(null, NavButton.CLOSE)
        }
    }
}

enum class NavButton(@IdRes val viewId: Int) {
    BACK(R.id.gate_fragment_back_button),
    CLOSE(R.id.gate_fragment_close_button),
    FINISH_LATER(R.id.gate_fragment_finish_later_button)
}

enum class LaunchAnimation(val animationArray: IntArray) {
    /**
     * Enter, exit, pop enter and pop exit, in the order setCustomAnimations takes them.
     */
    FADE(intArrayOf(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out));

    fun applyToTransaction(transaction: FragmentTransaction) {
        transaction.setCustomAnimations(animationArray[0], animationArray[1], animationArray[2], animationArray[3])
    }
}
