package com.valrebex.player.core

/**
 * Receives one analytics event per player event, as a map with the keys "hit_type", "action",
 * "video_id", "video_title" (absent without a title), "current_time" and "created_at" (seconds).
 */
interface VimeoAnalyticsListener {
    /**
     * Called directly by the player, on the main thread, once per tracked action, with a new map
     * each time.
     */
    fun onEventDeliverySuccess(analyticsMap: Map<String, Any>)
}
