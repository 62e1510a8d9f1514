package tv.vhx.video.metadata

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.video.metadata.CastMember
import com.valrebex.player.ott.models.video.metadata.CrewMember
import com.valrebex.player.ott.models.video.metadata.MetadataItem
import tv.vhx.R

/**
 * Lists a video's cast, then its crew, one button a person; a click hands the person and its
 * adapter position to [onSelected].
 */
class MetadataAdapter(
    private val cast: List<CastMember>,
    private val crew: List<CrewMember>,
    private val onSelected: (metadataItem: MetadataItem, position: Int) -> Unit
) : RecyclerView.Adapter<MetadataAdapter.ViewHolder>() {

    class ViewHolder(val button: Button) : RecyclerView.ViewHolder(button)

    /**
     * Positions below cast.size are cast members, and the rest index crew: with a cast of 3,
     * position 4 gives crew[1].
     */
    private fun itemAt(position: Int): MetadataItem = cast.getOrNull(position) ?: crew[position - cast.size]

    /**
     * True where a new group starts: at the crew's first member when a cast comes before it.
     */
    fun metadataGapPredicate(position: Int): Boolean = position > 0 && position == cast.size

    override fun getItemCount(): Int = cast.size + crew.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_metadata_chip, parent, false) as Button)
        holder.button.setOnClickListener {
            // The position is read at click time, as the holder may have moved since binding.
            // NO_POSITION, as during layout changes, is ignored.
            holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { onSelected(itemAt(it), it) }
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.button.text = when (val item = itemAt(position)) {
            is CastMember -> item.name
            is CrewMember -> item.name
            else -> null
        }
    }
}
