/*
 * Loads what the TV player needs for one video and switches to others through loadVideo. Each load
 * clears earlier requests, fetches the video's info, text tracks and saved play state together,
 * and emits the merged info on a BehaviorSubject. The up-next list is fetched on its own into
 * LiveData. The first load starts in init, so the factory hands out a model that is already
 * loading.
 */
package tv.vhx.tv.player

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.video.OttVideoInfo
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * The video the TV player plays, with its text tracks and where the viewer left it, and the videos up next
 * after it. [loadVideo] switches to another video.
 */
class TvPlaybackViewModel(videoId: Long, private val contextParent: ContextParent?, val startOver: Boolean) : ViewModel() {
    private val siteApiClient = BrandInteractor.siteApiClient
    private val disposables = CompositeDisposable()
    /**
     * Replays the latest info to each new subscriber, so a player that subscribes after the load
     * still gets it.
     */
    private val videoInfoSubject = BehaviorSubject.create<OttVideoInfo>()
    /**
     * Null until the first up-next answer; a failed answer posts an empty list, not null.
     */
    private val upNextVideos = MutableLiveData<List<Video>?>()

    val videoInfoObservable: Observable<OttVideoInfo> = videoInfoSubject
    val upNextVideosLiveData: LiveData<List<Video>?> = upNextVideos

    /**
     * Set as soon as a load starts, before its info arrives, so for a while it can name a
     * different video than currentVideoInfo.
     */
    var currentVideoId: Long = videoId
        private set
    var currentVideoInfo: OttVideoInfo? = null
        private set
    /**
     * Null until the first info arrives; built anew on each read, with the parent the model was
     * made with.
     */
    val itemContext: ItemContext<OttVideoInfo>?
        get() = currentVideoInfo?.let { ItemContext(it, contextParent) }
    /**
     * False both before the answer arrives and when the list is empty.
     */
    val hasUpNext: Boolean
        get() = !upNextVideos.value.isNullOrEmpty()

    init {
        loadVideo(videoId)
    }

    fun loadVideo(videoId: Long) {
        // Cancels the previous video's requests so their late results cannot overwrite this one.
        disposables.clear()
        currentVideoId = videoId
        val video = siteApiClient.video(videoId)
        // zip waits for all three, and results are not moved to the main thread. Text tracks and
        // play state fall back to an empty list and 0, so only the info request can fail the load.
        // A completed play state restarts at 0; otherwise the timecode goes from ms to whole
        // seconds, e.g. 95,500 becomes 95.
        Single.zip(
            OttClient.getInstance().getOttVideo(videoId).subscribeOn(Schedulers.io()),
            video.apiTextTracks().subscribeOn(Schedulers.io()).onErrorReturn { emptyList() },
            video.playState().subscribeOn(Schedulers.io()).map { if (it.completed) 0L else TimeUnit.MILLISECONDS.toSeconds(it.timecode) }.onErrorReturn { 0L }
        ) { info, textTracks, positionSecs -> info.copy(textTracks = textTracks, playState = PlayState(videoId, positionSecs)) }
            .subscribeBy(onError = videoInfoSubject::onError, onSuccess = { info ->
                currentVideoInfo = info
                videoInfoSubject.onNext(info)
            })
            .addTo(disposables)

        // Only a collection parent narrows up-next; any other parent, or none, sends null.
        val collectionId = (contextParent as? ContextParent.Collection)?.id
        // postValue is used because the answer arrives on an IO thread; items that are not videos
        // are dropped.
        RestClient.getApiServicesV2().upNext(videoId, collectionId, 1)
            .subscribeOn(Schedulers.io())
            .map { json -> VimeoOTTApiClient.Page.from(json).items.filterIsInstance<Video>() }
            .subscribeBy(onError = { upNextVideos.postValue(emptyList()) }, onSuccess = upNextVideos::postValue)
            .addTo(disposables)
    }

    override fun onCleared() {
        disposables.clear()
    }

    /**
     * Missing arguments give video id 0, no parent and startOver false.
     */
    class Factory(private val arguments: Bundle?) : ViewModelProvider.Factory {
        /**
         * Unchecked because this factory builds a TvPlaybackViewModel whatever class is asked for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TvPlaybackViewModel(
            arguments?.getLong(TvPlaybackFragment.VIDEO_ID_EXTRA) ?: 0L,
            arguments?.getParcelable(TvPlaybackFragment.CONTEXT_PARENT_EXTRA),
            arguments?.getBoolean(TvPlaybackFragment.PLAYBACK_START_OVER) ?: false
        ) as T
    }
}
