package tv.vhx.ui

import android.os.Bundle
import com.valrebex.player.ott.models.Item
import com.google.gson.Gson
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
    private const val ITEM = "FragmentBundleHelper.Item"
    private val gson = Gson()

    fun putItemContext(bundle: Bundle, key: String, itemContext: ItemContext<*>) {
        // All four keys are prefixed with the caller's key, so one bundle can hold several
        // contexts.
        bundle.putString("$key.$TYPE", itemContext.item.javaClass.name)
        bundle.putLong("$key.$ID", itemContext.item.id)
        bundle.putSerializable("$key.$PARENT", itemContext.parent)
        // The whole item is kept as JSON as well as by id, so it can be read back without a
        // request.
        bundle.putString("$key.$ITEM", gson.toJson(itemContext.item))
    }

    @JvmName("putItemContextInto")
    fun Bundle.putItemContext(key: String, itemContext: ItemContext<*>) = putItemContext(this, key, itemContext)

    /**
     * The item context as it was put, read at once; its item may hold only its id, as when built from a deep link.
     * Null when none was put; the screen loads the rest of the item through [api].
     */
    @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
    fun <T : Item> Bundle.getTypedItemContext(key: String, api: VimeoOTTApiClient.SiteApiClient): ItemContext<T>? {
        // An unknown or missing class name gives null rather than an exception.
        val type = runCatching { Class.forName(getString("$key.$TYPE").orEmpty()) }.getOrNull() ?: return null
        // JSON that does not parse, or is not a T, gives null too.
        val item = getString("$key.$ITEM")?.let { runCatching { gson.fromJson(it, type) as? T }.getOrNull() } ?: return null
        return ItemContext(item, getSerializable("$key.$PARENT") as? ContextParent)
    }

    fun isItemType(bundle: Bundle, key: String, vararg types: KClass<*>): Boolean =
        bundle.getString("$key.$TYPE") in types.map { it.java.name }

    fun getItemContext(bundle: Bundle, key: String, api: VimeoOTTApiClient.SiteApiClient): Single<ItemContext<*>> {
        val id = bundle.getLong("$key.$ID")
        // Only these three types can be reloaded. Any other type name, or none, fails the Single
        // instead of throwing.
        val item: Single<out Item> = when (bundle.getString("$key.$TYPE")) {
            Video::class.java.name -> api.video(id).get().firstOrError()
            Collection::class.java.name -> api.collection(id).get().firstOrError()
            OTTProduct::class.java.name -> api.product(id).get().firstOrError()
            else -> return Single.error(IllegalArgumentException("No item under $key"))
        }
        return item.map { ItemContext(it, bundle.getSerializable("$key.$PARENT") as? ContextParent) }
    }
}
