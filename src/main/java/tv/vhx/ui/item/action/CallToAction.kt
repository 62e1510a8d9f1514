/*
 * Defines the kinds of action the item details can offer, each tied to a theme icon attribute and
 * a label string. The label is resolved through the application when an instance is built. Some
 * kinds carry the item context, and a purchase also carries the product's access info.
 */
package tv.vhx.ui.item.action

import androidx.annotation.AttrRes
import androidx.annotation.StringRes
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.ui.access.ProductAccessInfo
import tv.vhx.ui.item.ItemContext

/**
 * What the details of an item offer to do with it; [iconResourceId] is a theme attribute that
 * names the icon's drawable.
 */
sealed class CallToAction(@AttrRes val iconResourceId: Int, @StringRes labelResourceId: Int) {
    val label: String = VHXApplication.getString(labelResourceId)

    /**
     * The watching actions share the play icon, while purchase, sign-in, subscribe and
     * how-to-watch share the access icon; the reminder has an icon of its own.
     */
    class StartWatching : CallToAction(R.attr.callToActionPlayIcon, R.string.call_to_action_start_watching_text)
    class ResumeWatching(val itemContext: ItemContext<*>) : CallToAction(R.attr.callToActionPlayIcon, R.string.call_to_action_resume_watching_text)
    class WatchLive : CallToAction(R.attr.callToActionPlayIcon, R.string.call_to_action_watch_live_text)
    class Purchase(val itemContext: ItemContext<*>, val productAccessInfo: ProductAccessInfo) : CallToAction(R.attr.callToActionAccessIcon, R.string.call_to_action_purchase_text)
    class Authenticate : CallToAction(R.attr.callToActionAccessIcon, R.string.call_to_action_authenticate_text)
    class Subscribe : CallToAction(R.attr.callToActionAccessIcon, R.string.call_to_action_subscribe_text)
    class SetReminder(val itemContext: ItemContext<*>) : CallToAction(R.attr.callToActionReminderIcon, R.string.call_to_action_set_reminder_text)
    class HowToWatch : CallToAction(R.attr.callToActionAccessIcon, R.string.call_to_action_how_to_watch_text)
}
