package tv.vhx.tv.details

import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.ListRow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.api.models.video.Video
import tv.vhx.startStubApi
import tv.vhx.tv.details.ItemDetailsOverviewRow.ItemAction
import tv.vhx.ui.access.waitFor
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvItemDetailsFragmentTest {
    private val stub = startStubApi()

    @After
    fun stop() = stub.stop()

    private fun host(): FragmentActivity {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        controller.get().setTheme(androidx.leanback.R.style.Theme_Leanback)
        return controller.setup().get()
    }

    @Test
    fun `a free video shows its details, its start action and its up next row`() {
        val activity = host()
        val fragment = TvItemDetailsFragment.newInstance(ItemContext(Video(100, null, null, null)))
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        waitFor { fragment.model.adapter.value?.isLoading?.value == false }

        val rows = fragment.model.adapter.value!!
        val overview = rows[0] as ItemDetailsOverviewRow
        assertEquals("Welcome", (overview.item as Video).title)
        val actions = (0 until overview.actionsAdapter.size()).map { overview.actionsAdapter[it] }
        assertTrue(actions.first().let { it is ItemAction.TvCallToAction && it.callToAction is CallToAction.StartWatching })
        assertTrue((1 until rows.size()).any { rows[it] is ListRow })
    }
}
