package tv.vhx.support

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import tv.vhx.VHXApplication
import zendesk.support.Support

/**
 * The support screen on phones: the help center, from which the contact form opens in the same
 * container.
 */
open class ZendeskActivity : AppCompatActivity() {

    /**
     * The Support endpoint is set before the content and the help center exist, so the fragment
     * added below already finds it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Zendesk stand-in is served by the API server that the base URL setting names.
        Support.INSTANCE.init(VHXApplication.preferences.baseUrl.trimEnd('/') + "/zendesk/")
        setContentView(FrameLayout(this).apply { id = com.usratv.R.id.container })
        // Only on a fresh start: after recreation the fragment manager restores the help center
        // into the container itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(com.usratv.R.id.container, HelpCenterFragment())
                .commit()
        }
    }

    /**
     * The user a support request is sent for.
     */
    class ZendeskIdentity(private val name: String, private val email: String) {
        fun setOnZendesk() = Support.INSTANCE.setIdentity(name, email)
    }
}
