/*
 * Once the controller has resolved the actions allowed on an item, shows them as a dialog list and
 * runs the chosen one. After the controller finishes it, adding to or removing from my list shows
 * a toast and the completion handler gets the action; a failure only shows a toast. The returned
 * object lets the caller stop a pending resolve and close the dialog.
 */
package tv.vhx.ui

import android.content.Context
import androidx.appcompat.app.AlertDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.ItemActionsController.Action
import tv.vhx.ui.item.ItemContext

/**
 * A list of the actions on an item; the chosen one is done, told by a toast, and handed to the
 * completion handler.
 */
class ItemActionsDialog private constructor() {
    /**
     * Null until the resolved actions arrive on the main thread.
     */
    private var dialog: AlertDialog? = null
    private val disposables = CompositeDisposable()

    fun dismiss() {
        // Clearing first stops a resolve still pending, so no dialog appears after dismiss.
        disposables.clear()
        dialog?.dismiss()
    }

    companion object {
        fun showActionsDialog(
            context: Context,
            actionsController: ItemActionsController,
            itemContext: ItemContext<*>,
            actions: List<Action> = ItemActionsController.getAllowedActions(itemContext),
            completionHandler: (Action) -> Unit
        ): ItemActionsDialog? {
            // With no actions, no dialog is shown and null is returned.
            if (actions.isEmpty()) return null
            val itemActionsDialog = ItemActionsDialog()
            actionsController.resolve(itemContext, actions).observeOn(AndroidSchedulers.mainThread()).subscribeBy(onError = {}) { resolved ->
                itemActionsDialog.dialog = AlertDialog.Builder(context)
                    .setTitle(itemContext.item.title)
                    .setItems(resolved.map { context.getString(it.label) }.toTypedArray()) { _, which ->
                        val action = resolved[which]
                        // which indexes resolved, whose labels the dialog lists in the same order.
                        // The result is observed on the main thread so the toasts and the handler
                        // run there.
                        actionsController.perform(action, itemContext).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                            onError = { VHXApplication.showToast(if (action == Action.ADD_TO_MY_LIST) R.string.general_actions_my_list_add_error else R.string.general_actions_my_list_remove_error) },
                            onComplete = {
                                when (action) {
                                    Action.ADD_TO_MY_LIST -> VHXApplication.showToast(R.string.general_my_list_added_message_text)
                                    Action.REMOVE_FROM_MY_LIST -> VHXApplication.showToast(R.string.general_my_list_removed_message_text)
                                    Action.DOWNLOAD_REMOVED -> Unit
                                }
                                completionHandler(action)
                            }
                        )
                    }
                    .show()
            }.addTo(itemActionsDialog.disposables)
            return itemActionsDialog
        }
    }
}
