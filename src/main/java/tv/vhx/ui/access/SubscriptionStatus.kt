package tv.vhx.ui.access

/**
 * The signed-in user's subscription, as the server reports it.
 */
enum class SubscriptionStatus {
    ACTIVE, EXPIRED, NONE;

    companion object {
        /**
         * Matches names ignoring case; null or any unknown value gives NONE.
         */
        fun from(value: String?): SubscriptionStatus = values().firstOrNull { it.name.equals(value, true) } ?: NONE
    }
}
