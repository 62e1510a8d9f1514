/*
 * The two choices a purchase details row can report: buying or renting.
 */
package tv.vhx.ui.product.adapter.viewholder

enum class PurchaseType { BUY_SELECTED, RENT_SELECTED }
