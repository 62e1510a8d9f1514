package tv.vhx.ui

import android.os.Bundle
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import kotlin.reflect.KClass
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * Keeps an item context in a bundle by the item's type, id and parent; reading it back loads the
 * item.
 */
object FragmentBundleHelper {
    private const val TYPE = "FragmentBundleHelper.ItemType"
    private const val ID = "FragmentBundleHelper.ItemId"
    private const val PARENT = "FragmentBundleHelper.Parent"

    fun putItemContext(bundle: Bundle, key: String, itemContext: ItemContext<*>) {
        bundle.putString("$key.$TYPE", itemContext.item.javaClass.name)
        bundle.putLong("$key.$ID", itemContext.item.id)
        bundle.putSerializable("$key.$PARENT", itemContext.parent)
    }

    /**
     * Whether the item kept under key is of one of the types.
     */
    fun isItemType(bundle: Bundle, key: String, vararg types: KClass<*>): Boolean =
        types.any { it.java.name == bundle.getString("$key.$TYPE") }

    fun getItemContext(bundle: Bundle, key: String, api: VimeoOTTApiClient.SiteApiClient): Single<ItemContext<*>> {
        val id = bundle.getLong("$key.$ID")
        val item: Single<out Item> = when (bundle.getString("$key.$TYPE")) {
            Video::class.java.name -> api.video(id).get().firstOrError()
            Collection::class.java.name -> api.collection(id).get().firstOrError()
            OTTProduct::class.java.name -> api.product(id).get().firstOrError()
            else -> return Single.error(IllegalArgumentException("No item under $key"))
        }
        return item.map { ItemContext(it, bundle.getSerializable("$key.$PARENT") as? ContextParent) }
    }
}
