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
import tv.vhx.ui.access.signIn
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

    private fun showVideo100(): TvItemDetailsFragment {
        val fragment = TvItemDetailsFragment.newInstance(ItemContext(Video(100, null, null, null)))
        host().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        waitFor { fragment.model.adapter.value?.isLoading?.value == false }
        return fragment
    }

    private fun TvItemDetailsFragment.actions() = (model.adapter.value!![0] as ItemDetailsOverviewRow).actionsAdapter.let { actions ->
        (0 until actions.size()).map { actions[it] as ItemAction }
    }

    @Test
    fun `a free video shows its details, its start and metadata actions and its up next row`() {
        val fragment = showVideo100()

        val rows = fragment.model.adapter.value!!
        assertEquals("Welcome", ((rows[0] as ItemDetailsOverviewRow).item as Video).title)
        val actions = fragment.actions()
        assertTrue((actions[0] as ItemAction.TvCallToAction).callToAction is CallToAction.StartWatching)
        // Signed out: no My List; the video has cast, crew and tags.
        assertEquals(listOf(ItemAction.TvCallToAction::class, ItemAction.Metadata::class), actions.map { it::class })
        assertTrue(rows[1] is ListRow)
    }

    @Test
    fun `My List adds the video at the server, then removes it`() {
        signIn()
        val fragment = showVideo100()

        fragment.onActionClicked(fragment.actions().single { it is ItemAction.MyList })
        waitFor { stub.myLists["viewer@example.com"].orEmpty().contains("video:100") && fragment.actions().any { it.label1 == "Remove from My List" } }
        fragment.onActionClicked(fragment.actions().single { it is ItemAction.MyList })
        waitFor { stub.myLists["viewer@example.com"].orEmpty().isEmpty() && fragment.actions().any { it.label1 == "Add to My List" } }
    }
}
