/*
 * Holders for the product list's loading row and its purchase details row.
 */
package tv.vhx.tvod

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.ui.item.ItemDetailsView

class LoaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

class PurchaseInfoViewHolder(view: ItemDetailsView) : RecyclerView.ViewHolder(view)
