/*
 * Gson maps each lowercase API value to its constant, and OttLiveStreamManager loads the video
 * only for STARTED.
 */
package com.valrebex.player.ott.models.video

import com.google.gson.annotations.SerializedName

/**
 * Where a live stream stands.
 */
enum class LiveStatus {
    @SerializedName("scheduled") SCHEDULED,
    @SerializedName("started") STARTED,
    @SerializedName("disconnected") DISCONNECTED,
    @SerializedName("ended") ENDED
}
