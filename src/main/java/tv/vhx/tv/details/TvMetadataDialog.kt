/*
 * Shows a video's parent series, cast and crew, genres and tags in a TV dialog, and passes
 * whichever item the user clicks to a caller-supplied callback. Callers fill the dialog with
 * setMetadata before it is shown. onViewCreated then reveals only the sections that have data,
 * using a RecyclerView for cast and crew and focusable chip buttons for genres and tags. Every
 * click first stores the clicked view in lastFocusedView and then calls onItemSelected, so a later
 * restoreFocus call can move focus back to it.
 */
package tv.vhx.tv.details

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.video.metadata.CastMember
import com.valrebex.player.ott.models.video.metadata.CrewMember
import com.valrebex.player.ott.models.video.metadata.Genre
import com.valrebex.player.ott.models.video.metadata.MetadataItem
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import com.valrebex.player.ott.models.video.metadata.Series
import com.valrebex.player.ott.models.video.metadata.Tag
import java.util.Locale
import tv.vhx.R
import tv.vhx.tv.FlowLayout
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.metadata.MetadataAdapter

class TvMetadataDialog : DialogFragment() {

	/**
	 * These lists are filled by setMetadata and read only in onViewCreated, so data set after the
	 * view exists is not shown until the view is rebuilt.
	 */
	private val cast = arrayListOf<CastMember>()
	private val crew = arrayListOf<CrewMember>()
	private val genres = arrayListOf<Genre>()
	private val tags = arrayListOf<Tag>()
	private var recyclerView: RecyclerView? = null
	/**
	 * Set by each click path (list row, series button, chip) and read by restoreFocus; it stays
	 * null until the first click.
	 */
	private var lastFocusedView: View? = null
	private var parentSeries: Series? = null

	/**
	 * Defaults to a no-op, so clicks do nothing until a caller assigns a handler.
	 */
	var onItemSelected: (metadataItem: MetadataItem) -> Unit = {}

	// Adds top spacing to the items whose adapter position matches the predicate.
	class MetadataGapItemDecoration(
			val spacing: Int,
			val predicate: (position: Int) -> Boolean = { true }
	) : RecyclerView.ItemDecoration() {

		// The spacing is a dimension resource id that is resolved to pixels on each call; with the
		// default predicate, every row gets top spacing.
		override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
			// A view that is being removed can report RecyclerView.NO_POSITION (-1), which is
			// still passed to the predicate.
			val position = parent.getChildAdapterPosition(view)
			if (predicate(position)) {
				outRect.top = view.resources.getDimensionPixelSize(spacing)
			} else {
				super.getItemOffsets(outRect, view, parent, state)
			}
		}
	}

	override fun onStart() {
		super.onStart()
		dialog?.window?.setWindowAnimations(R.style.TvDialogFadeAnimation)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.TvItemDetailDialog)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.tv_metadata_dialog, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// The list is made visible only when there is at least one cast or crew member; for
		// example, 0 cast and 2 crew still shows it.
		if (cast.size + crew.size > 0) {
			view.findViewById<RecyclerView>(R.id.metadataList)?.let { recyclerView ->
				this.recyclerView = recyclerView

				recyclerView.visibility = View.VISIBLE
				val adapter = MetadataAdapter(cast, crew) { metadataItem, position ->
					lastFocusedView = recyclerView.layoutManager?.findViewByPosition(position)
					onItemSelected(metadataItem)
				}
				recyclerView.adapter = adapter
				recyclerView.layoutManager = SafeLinearLayoutManager(recyclerView.context)
				// The adapter's metadataGapPredicate decides which rows get the extra top spacing.
				recyclerView.addItemDecoration(MetadataGapItemDecoration(R.dimen.margin_24dp) { position -> adapter.metadataGapPredicate(position) })
			}
		}

		parentSeries?.let { series ->
			view.findViewById<TextView>(R.id.metadataCollectionTitle)?.visibility = View.VISIBLE

			view.findViewById<Button>(R.id.metadataCollectionButton)?.let { button ->
				button.visibility = View.VISIBLE
				button.text = series.name
				button.setOnClickListener {
					lastFocusedView = button
					onItemSelected(series)
				}
			}
		}

		if (genres.size > 0) {
			view.findViewById<TextView>(R.id.metadataGenresTitle)?.visibility = View.VISIBLE

			view.findViewById<FlowLayout>(R.id.metadataGenresChipGroup)?.let { flowLayout ->
				populateChipGroup(flowLayout, genres) { it.name }
			}
		}

		if (tags.size > 0) {
			view.findViewById<TextView>(R.id.metadataTagsTitle)?.visibility = View.VISIBLE

			view.findViewById<FlowLayout>(R.id.metadataTagsChipGroup)?.let { flowLayout ->
				populateChipGroup(flowLayout, tags) { it.name }
			}
		}
	}

	fun restoreFocus() {
		lastFocusedView?.requestFocus()
	}

	fun setMetadata(
			parentSeries: Series?,
			cast: Collection<CastMember>?,
			crew: Collection<CrewMember>?,
			genres: Collection<Genre>?,
			tags: Collection<Tag>?) {

		this.parentSeries = parentSeries

		// Each list is cleared before it is refilled, so a null argument empties that section
		// instead of keeping earlier values.
		this.cast.clear()
		if (null != cast) {
			this.cast.addAll(cast)
		}

		this.crew.clear()
		if (null != crew) {
			this.crew.addAll(crew)
		}

		this.genres.clear()
		if (null != genres) {
			this.genres.addAll(genres)
		}

		this.tags.clear()
		if (null != tags) {
			this.tags.addAll(tags)
		}
	}

	fun show(fragmentManager: FragmentManager) {
		// The class name is used as the fragment tag.
		show(fragmentManager, TvMetadataDialog::class.java.name)
	}

	private fun <M : SearchableMetadata> populateChipGroup(flowLayout: FlowLayout, items: List<M>, getName: (M) -> String?) {
		flowLayout.visibility = View.VISIBLE
		val inflater = LayoutInflater.from(flowLayout.context)
		val unfocusedTextColor = ContextCompat.getColor(flowLayout.context, R.color.white)
		// The focused text color is derived by ThemeManager from the focus color, while unfocused
		// chips use white.
		val focusedTextColor = ThemeManager.getTextColor(ContextCompat.getColor(flowLayout.context, R.color.focusColor))
		for (item in items) {
			// One chip is inflated per item, and any inflated view that is not a Button is never
			// added.
			inflater.inflate(R.layout.tv_metadata_chip, flowLayout, false)?.let { view ->
				when (view) {
					is Button -> {
						// The item is kept in the view tag and read back as SearchableMetadata on
						// click.
						view.tag = item
						// A null name leaves the chip text null; otherwise the first letter is
						// capitalized using the default locale.
						view.text = getName(item)?.capitalize(Locale.getDefault())
						view.onFocusChangeListener = View.OnFocusChangeListener { button, hasFocus ->
							view.setTextColor(if (hasFocus) focusedTextColor else unfocusedTextColor)
						}
						view.setOnClickListener {
							lastFocusedView = it
							(view.tag as? SearchableMetadata)?.let { metadata ->
								onItemSelected(metadata)
							}
						}
						flowLayout.addView(view)
					}
				}
			}
		}
	}
}
