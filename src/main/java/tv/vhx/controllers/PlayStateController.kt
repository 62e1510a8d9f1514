package tv.vhx.controllers

import android.view.View
import android.widget.ProgressBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient

/**
 * Shows how far the user watched a video, from its play state at the server.
 */
object PlayStateController {
    /**
     * The bar shows the watched share of an unfinished video, and hides otherwise; null while
     * nobody is signed in.
     */
    fun syncWithPlayStateFor(bar: ProgressBar, videoId: Long): Disposable? {
        // INVISIBLE keeps the bar's layout space. A null return means there is no request to
        // dispose.
        if (!VHXApplication.preferences.isLoggedIn || VHXApplication.preferences.hideContinueWatching) {
            bar.visibility = View.INVISIBLE
            return null
        }
        // The caller disposes the returned subscription when the bar goes away.
        return RestClient.getApiServicesV2().playState(videoId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { bar.visibility = View.INVISIBLE }, onSuccess = { json ->
                val timecode = json.get("timecode")?.asLong ?: 0L
                val duration = json.get("duration")?.asLong ?: 0L
                val completed = json.get("completed")?.asBoolean ?: false
                if (completed || timecode <= 0L || duration <= 0L) {
                    // Missing fields read as 0 or false, so a state without them hides the bar.
                    bar.visibility = View.INVISIBLE
                } else {
                    // Both values are narrowed to Int. For example, a duration of 3600 and a
                    // timecode of 900 fill a quarter of the bar.
                    bar.max = duration.toInt()
                    bar.progress = timecode.toInt()
                    bar.visibility = View.VISIBLE
                }
            })
    }
}
