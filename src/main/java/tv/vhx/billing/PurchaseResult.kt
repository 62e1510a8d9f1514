/*
 * Reports how a store purchase ended: success, cancellation or failure.
 */
package tv.vhx.billing

class PurchaseResult(val type: Type) {
    enum class Type { SUCCESS, CANCELED, FAILED }
}
