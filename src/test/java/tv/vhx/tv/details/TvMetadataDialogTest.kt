/*
 * Tests TvMetadataDialog on its own in a bare FragmentActivity. show fills it with one series, the
 * given cast, one crew member, two genres and one tag, and every item the dialog reports through
 * onItemSelected is appended to picked. One test checks what each section lists and the order of
 * picks; the other scrolls a 40-person cast and checks that restoreFocus puts focus back on the
 * clicked row.
 */
package tv.vhx.tv.details

import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.video.metadata.CastMember
import com.valrebex.player.ott.models.video.metadata.CrewMember
import com.valrebex.player.ott.models.video.metadata.Genre
import com.valrebex.player.ott.models.video.metadata.MetadataItem
import com.valrebex.player.ott.models.video.metadata.Series
import com.valrebex.player.ott.models.video.metadata.Tag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.tv.FlowLayout

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvMetadataDialogTest {
    /**
     * JUnit creates a new instance for each test, so each test starts with an empty list that
     * records picks in click order.
     */
    private val picked = mutableListOf<MetadataItem>()

    private fun show(cast: List<CastMember>): TvMetadataDialog {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dialog = TvMetadataDialog().apply {
            setMetadata(Series(11, "The Long Road"), cast, listOf(CrewMember("Ada Director")),
                listOf(Genre("drama"), Genre("comedy")), listOf(Tag("festival")))
            onItemSelected = { picked += it }
        }
        dialog.show(activity.supportFragmentManager)
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    @Test
    fun showsEverySectionAndReportsEachPick() {
        val view = show(listOf(CastMember("Bea Actor"))).requireView()
        val list = view.findViewById<RecyclerView>(R.id.metadataList)
        // Cast and crew share one list, cast first.
        assertEquals(listOf("Bea Actor", "Ada Director"), (0 until list.childCount).map { (list.getChildAt(it) as Button).text.toString() })
        val genres = view.findViewById<FlowLayout>(R.id.metadataGenresChipGroup)
        // Genres are shown capitalised, "drama" as "Drama", while the picked item keeps the name
        // it was given.
        assertEquals(listOf("Drama", "Comedy"), (0 until genres.childCount).map { (genres.getChildAt(it) as Button).text.toString() })
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.metadataTagsTitle).visibility)

        list.getChildAt(1).performClick()
        genres.getChildAt(1).performClick()
        view.findViewById<FlowLayout>(R.id.metadataTagsChipGroup).getChildAt(0).performClick()
        view.findViewById<Button>(R.id.metadataCollectionButton).performClick()
        // Each click reports the model object behind the view, not its label, and in click order.
        assertEquals(listOf(CrewMember("Ada Director"), Genre("comedy"), Tag("festival"), Series(11, "The Long Road")), picked)
    }

    @Test
    fun focusReturnsToThePickedPersonOnceTheListHasScrolled() {
        val dialog = show((1..40).map { CastMember("Actor $it") })
        val view = dialog.requireView()
        val list = view.findViewById<RecyclerView>(R.id.metadataList)
        // Position 35 holds "Actor 36". Scrolling first and idling lays its row out, so the view
        // holder lookup is non-null.
        list.scrollToPosition(35)
        shadowOf(Looper.getMainLooper()).idle()
        val row = list.findViewHolderForAdapterPosition(35)!!.itemView
        row.performClick()
        assertEquals(CastMember("Actor 36"), picked.single())

        // Focus is moved away first, so restoreFocus has to bring it back.
        view.findViewById<Button>(R.id.metadataCollectionButton).requestFocus()
        dialog.restoreFocus()
        assertSame(row, view.findFocus())
    }
}
