package tv.vhx.tv.utils

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import tv.vhx.VHXApplication

/**
 * A TV activity: its layout holds the container that the content fragment fills once, when the
 * activity starts fresh.
 */
abstract class BaseTvActivity : FragmentActivity() {
    open fun getLayoutContentId(): Int = 0

    abstract fun instantiateContentFragment(): Fragment

    fun getContentFragment(): Fragment? = supportFragmentManager.findFragmentByTag(CONTENT_FRAGMENT_TAG)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutContentId())
        // Only on a fresh start. After recreation the fragment manager restores the tagged
        // fragment, and adding another would stack a second one.
        if (getContentFragment() == null) {
            // commitNow lets getContentFragment find the fragment as soon as onCreate returns.
            supportFragmentManager.beginTransaction()
                .add(com.usratv.R.id.container, instantiateContentFragment(), CONTENT_FRAGMENT_TAG)
                .commitNow()
        }
    }

    /**
     * Resets the stored session and starts the app anew.
     */
    fun signOut() {
        VHXApplication.signOut()
        VHXApplication.restart(this)
    }

    private companion object {
        const val CONTENT_FRAGMENT_TAG = "BaseTvActivity.content"
    }
}
