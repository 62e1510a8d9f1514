package tv.vhx.video.playback

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.valrebex.player.ott.models.video.OttVideo

/**
 * The player's service, bound by the playing activities: it holds the videos queued for Cast.
 */
class VHXPlayerService : Service() {
    val castPlaylist: MutableList<OttVideo> = mutableListOf()

    inner class LocalBinder : Binder() {
        val service: VHXPlayerService get() = this@VHXPlayerService
    }

    private val binder = LocalBinder()

    override fun onBind(intent: Intent?): IBinder = binder
}
