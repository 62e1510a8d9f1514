package tv.vhx.tv.home

import android.content.Intent
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Single
import tv.vhx.navigation.NavigationController

// Throw-away placeholder for helper tv1's TvHomeActivity, so that tv2's files compile; the lead deletes this file.
class TvHomeActivity : FragmentActivity(), NavigationController {
    override fun navigateToFragment(destination: Fragment, fragmentTag: String?, overrideAnimations: IntArray?) {
        supportFragmentManager.beginTransaction().replace(android.R.id.content, destination, fragmentTag).addToBackStack(fragmentTag).commit()
    }

    override fun navigateToAsyncIntent(asyncIntent: Single<Intent>) = Unit

    override fun showDialog(dialog: DialogFragment) = dialog.show(supportFragmentManager, null)
}
