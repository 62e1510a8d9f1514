/*
 * Wraps the Google Cast framework for the player. It follows the cast session through a session
 * listener and loads a PlaybackInfo onto the receiver with its subtitle tracks and account
 * credentials. It forwards playback, seek, loop and subtitle commands, and passes every CastEvent
 * on to registered CastManagerListener instances on the main thread. Remote-media work is posted
 * to the main thread through withRemoteMediaClient, while plain cached fields let other threads
 * read approximate state. onResume and onPause attach and detach the session and media listeners,
 * so they must be called in pairs from the host lifecycle.
 */
package com.valrebex.player.chromecast

import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.util.Log
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.CastStatusCodes
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.TextTrackStyle
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valrebex.player.R
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.OttStreamProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import org.json.JSONObject

/**
 * The constructor warms up the shared CastContext, builds the route selector, and only then throws
 * when Google Play Services is unavailable. Failures from the CastContext itself are swallowed by
 * getCastContext, so the availability check is the only source of the declared exception.
 */
class CastManager @Throws(GooglePlayServicesNotAvailableException::class) constructor(context: Context) {
    companion object {
        /**
         * Routes with this exact name are left out of the device count in hasAvailableDevices.
         */
        const val GUEST_MODE_DEVICE_NAME = "Nearby device"

        /**
         * Gates every logEvent call. Being a compile-time constant, it turns the Log.d calls on or
         * off at build time.
         */
        private const val DEBUG = true
        private const val TAG = "CastManager"
    }

    /**
     * Holds the application context, not the one passed in. The nullable type forces a null check
     * at every use.
     */
    private val context: Context? = context.applicationContext

    /**
     * Every access locks on the set itself, and a HashSet keeps a listener that is added twice
     * registered only once.
     */
    private val castManagerListeners = HashSet<CastManagerListener>()
    /**
     * Label of the subtitle track that a finished load re-selects. It is changed by loadVideo and
     * the two subtitle selectors, and cleared by clearTextTrackName.
     */
    var currentTextTrackName: String? = null
        private set

    /**
     * True while a setActiveMediaTracks request is in flight, so that only one such request runs
     * at a time.
     */
    private var updatingTextTracks = false
    /**
     * Latest index asked for while a request was running. It may be null, which means subtitles
     * off.
     */
    private var pendingTextTrack: Int? = null
    /**
     * Separate from pendingTextTrack, because a pending null (subtitles off) must be told apart
     * from no pending request at all.
     */
    private var hasPendingTextTrack = false

    /**
     * Cached PlaybackInfo. It is cleared when the session ends, so the next getPlaybackInfo on the
     * main thread rebuilds it from the receiver's custom data.
     */
    private var playbackInfo: PlaybackInfo? = null

    /**
     * Stays UNKNOWN until set from outside this class; getVideoDuration then falls back to the
     * receiver's data.
     */
    internal var duration = Duration.UNKNOWN

    /**
     * Cleared on every progress tick, so any progress after the end marks playback as running
     * again.
     */
    internal var finished = false

    var isBufferingCache = false
        internal set
    var isPausedCache = false
        internal set
    var isPlayingCache = false
        internal set

    private var isConnectedCache = false
    /**
     * -1 means no position is known. It takes initialTime on load and then each reported progress
     * value.
     */
    var currentPosition = -1L
        private set

    /**
     * Registered with a 1000 ms interval in registerRemoteMediaClientListeners. The Int passed
     * here is turned back into a Long by triggerCastEvent.
     */
    private val progressListener = RemoteMediaClient.ProgressListener { progressMs, _ ->
        finished = false
        currentPosition = progressMs
        triggerCastEvent(CastEvent.ON_VIDEO_PROGRESS_UPDATED, progressMs.toInt())
    }

    private val remoteMediaCallback: RemoteMediaClient.Callback = RemoteMediaCallback(this)

    /**
     * isConnectedCache becomes true on starting or resuming and false on failure, suspension or
     * end. Each listener step is logged and then forwarded as the matching CastEvent.
     */
    private val sessionManagerListener: SessionManagerListener<CastSession> = object : SessionManagerListener<CastSession> {
        override fun onSessionStarting(session: CastSession) {
            isConnectedCache = true
            logEvent("onSessionStarting")
            triggerCastEvent(CastEvent.ON_SESSION_STARTING)
        }

        override fun onSessionStarted(session: CastSession, sessionId: String) {
            logEvent("onSessionStarted")
            // A started session brings its own RemoteMediaClient, so the callbacks must be
            // attached to it here.
            registerRemoteMediaClientListeners()
            triggerCastEvent(CastEvent.ON_SESSION_STARTED)
        }

        override fun onSessionStartFailed(session: CastSession, error: Int) {
            isConnectedCache = false
            logEvent("onSessionStartFailed")
            triggerCastEvent(CastEvent.ON_SESSION_START_FAILED)
        }

        override fun onSessionEnding(session: CastSession) {
            logEvent("onSessionEnding")
            triggerCastEvent(CastEvent.ON_SESSION_ENDING)
        }

        override fun onSessionEnded(session: CastSession, error: Int) {
            isConnectedCache = false
            logEvent("onSessionEnded")
            // Drops the cached info, so it is not reused for a later session.
            playbackInfo = null
            triggerCastEvent(CastEvent.ON_SESSION_ENDED)
        }

        override fun onSessionResuming(session: CastSession, sessionId: String) {
            isConnectedCache = true
            logEvent("onSessionResuming")
            triggerCastEvent(CastEvent.ON_SESSION_RESUMING)
        }

        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            logEvent("onSessionResumed")
            registerRemoteMediaClientListeners()
            triggerCastEvent(CastEvent.ON_SESSION_RESUMED)
        }

        override fun onSessionResumeFailed(session: CastSession, error: Int) {
            isConnectedCache = false
            logEvent("onSessionResumeFailed")
            triggerCastEvent(CastEvent.ON_SESSION_RESUME_FAILED)
        }

        override fun onSessionSuspended(session: CastSession, reason: Int) {
            isConnectedCache = false
            logEvent("onSessionSuspended")
            triggerCastEvent(CastEvent.ON_SESSION_SUSPENDED)
        }
    }

    /**
     * Matches only routes that can run the configured receiver application; it is also used for
     * the route button and for device discovery.
     */
    val mediaRouteSelector: MediaRouteSelector

    init {
        // The result is discarded; the call only creates the shared CastContext early, and any
        // error comes back as null.
        getCastContext()

        // A blank receiver id in resources falls back to the default media receiver.
        val receiverId = context.getString(R.string.chromecast_receiver_id).takeUnless { it.isBlank() }
            ?: CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID

        mediaRouteSelector = MediaRouteSelector.Builder()
            .addControlCategory(CastMediaControlIntent.categoryForCast(receiverId))
            .build()

        // Checked after the selector is assigned, so every property is set before the possible
        // throw.
        val resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        if (resultCode != ConnectionResult.SUCCESS) {
            throw GooglePlayServicesNotAvailableException(resultCode)
        }
    }

    /**
     * runCatching turns any exception into null, so every getter built on this one returns null
     * instead of throwing.
     */
    private fun getCastContext() = runCatching { context?.let { CastContext.getSharedInstance(it) } }.getOrNull()

    private fun getSessionManager() = getCastContext()?.sessionManager

    private fun getCurrentCastSession() = getSessionManager()?.currentCastSession

    /**
     * Null whenever there is no CastContext, no session manager or no current session.
     */
    internal fun getRemoteMediaClient(): RemoteMediaClient? = getCurrentCastSession()?.remoteMediaClient

    private fun isMainThread() = (Looper.myLooper() == Looper.getMainLooper())

    /**
     * The Cast session can only be queried on the main thread. Other threads get isConnectedCache,
     * which the session listener sets on starting or resuming and clears on failure, suspension or end.
     */
    fun isConnected(): Boolean =
        if (isMainThread()) {
            // A missing session compares unequal to true and so counts as not connected.
            getCurrentCastSession()?.isConnected == true
        } else {
            isConnectedCache
        }

    @Suppress("ReturnCount")
    fun getPlaybackInfo(): PlaybackInfo? {
        var playbackInfo = playbackInfo
        if (playbackInfo != null) return playbackInfo

        if (!isMainThread()) return null
        // A null result is stored too, which leaves the cache empty, so the next main-thread call
        // tries again.
        playbackInfo = fetchPlaybackInfo()
        this.playbackInfo = playbackInfo

        return playbackInfo
    }

    /**
     * Also attaches the media callbacks for a session that was already running before the listener
     * was added.
     */
    fun onResume() {
        getSessionManager()?.addSessionManagerListener(
            sessionManagerListener,
            CastSession::class.java
        )

        registerRemoteMediaClientListeners()
    }

    /**
     * Undoes onResume: it removes the session listener, then the callbacks from the current client
     * only.
     */
    fun onPause() {
        getSessionManager()?.removeSessionManagerListener(
            sessionManagerListener,
            CastSession::class.java
        )

        getRemoteMediaClient()?.let {
            it.unregisterCallback(remoteMediaCallback)
            it.removeProgressListener(progressListener)
        }
    }

    fun clearTextTrackName() {
        currentTextTrackName = null
    }

    fun addCastManagerListener(listener: CastManagerListener) {
        synchronized(castManagerListeners) {
            castManagerListeners.add(listener)
        }
    }

    fun removeCastManagerListener(listener: CastManagerListener) {
        synchronized(castManagerListeners) {
            castManagerListeners.remove(listener)
        }
    }

    fun disconnect() {
        // MediaRouter must be used on the main thread, so the route change is posted there.
        AndroidSchedulers.mainThread().scheduleDirect {
            context?.let { MediaRouter.getInstance(it) }?.apply {
                // Selecting the default route disconnects the current session.
                selectRoute(defaultRoute)
            }
        }
    }

    /**
     * Posts the action and looks up the client only when it runs. With no session the action is
     * silently skipped, and the caller always returns before it runs.
     */
    internal fun withRemoteMediaClient(action: (RemoteMediaClient) -> Unit) {
        AndroidSchedulers.mainThread().scheduleDirect {
            getRemoteMediaClient()?.let(action)
        }
    }

    /**
     * Resets only local state (position -1, duration UNKNOWN, all playback caches false); nothing
     * is sent to the receiver.
     */
    fun setPlaybackInfo(playbackInfo: PlaybackInfo?) {
        this.playbackInfo = playbackInfo
        this.currentPosition = -1
        this.duration = Duration.UNKNOWN

        isPlayingCache = false
        isPausedCache = false
        isBufferingCache = false
    }

    /**
     * The local state is reset right away, while the actual load is posted to the main thread.
     */
    fun loadVideo(playbackInfo: PlaybackInfo, textTrackName: String? = null) {
        setPlaybackInfo(playbackInfo)
        // Set after setPlaybackInfo, so the load result callback can re-select this track.
        this.currentTextTrackName = textTrackName

        AndroidSchedulers.mainThread().scheduleDirect {
            loadPlaybackInfo(playbackInfo)
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun loadPlaybackInfo(playbackInfo: PlaybackInfo) {
        // The load starts from initialTime, which is also shown as the current position until
        // progress arrives.
        currentPosition = playbackInfo.initialTime

        val tracks = ArrayList<MediaTrack>()
        // Each track id equals its list index, for example the third subtitle gets id 2.
        // setSelectedSubtitleByIndex relies on this when it sends an index as an active track id.
        repeat(playbackInfo.textTracks.size) { index ->
            val textTrack = playbackInfo.textTracks[index]
            tracks.add(
                MediaTrack.Builder(index.toLong(), MediaTrack.TYPE_TEXT)
                    .setName(textTrack.label)
                    .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                    .setContentId(textTrack.remoteUrl)
                    .setLanguage(textTrack.label).build()
            )
        }

        // The video id string is used as both the content id and the entity.
        val mediaInfo = MediaInfo.Builder(playbackInfo.videoId.toString()).apply {
            setEntity(playbackInfo.videoId.toString())
            setMediaTracks(tracks)
            // fetchPlaybackInfo later reads keys such as videoID, subtitles and title from media
            // info custom data, so a PlaybackInfo can only be rebuilt when this map carries them.
            setCustomData(JSONObject(playbackInfo.castCustomMap))
        }.build()

        try {
            // Without a session no request is sent and listeners get a loading failure at once.
            val remoteMediaClient = getRemoteMediaClient() ?: run {
                logEvent("onVideoLoadingFailed")
                triggerCastEvent(CastEvent.ON_VIDEO_LOADING_FAILED)
                return
            }

            val data = MediaLoadRequestData.Builder().apply {
                // Request custom data always has siteId; userId is added only when the user id is
                // not null.
                val customDataMap = mutableMapOf<String, Any?>(
                    "siteId" to OttClient.getInstance().siteId
                )
                OttClient.getInstance().ottUserId?.let { userId ->
                    customDataMap["userId"] = userId
                }
                setMediaInfo(mediaInfo)
                setAutoplay(true)
                // Equals playbackInfo.initialTime, set at the top of this method.
                setCurrentTime(currentPosition)
                // The account access token goes to the receiver as bearer credentials.
                setCredentials(OttClient.getInstance().getAccessToken())
                setCredentialsType("bearer")
                setCustomData(JSONObject(customDataMap))
            }.build()
            remoteMediaClient.load(data).setResultCallback { result ->
                // A request replaced by a newer one is not reported as a loading failure
                if (!result.status.isSuccess && result.status.statusCode != CastStatusCodes.REPLACED) {
                    logEvent("onVideoLoadingFailed with status: " + result.status.statusCode)
                    triggerCastEvent(CastEvent.ON_VIDEO_LOADING_FAILED)
                } else {
                    logEvent("onVideoLoadingSuccess")
                    triggerCastEvent(CastEvent.ON_VIDEO_LOADING_SUCCESS)

                    // With no requested track the receiver's default track selection is left
                    // alone.
                    if (this.currentTextTrackName == null) return@setResultCallback
                    // The name is looked up in the cached PlaybackInfo set by loadVideo, so it
                    // matches against this video's labels.
                    setSelectedTextTrackName(this.currentTextTrackName)
                }
            }
        } catch (e: Exception) {
            // Exceptions are only printed; listeners receive no event from this path.
            e.printStackTrace()
        }
    }

    /**
     * Returns null when there is no client, media info or custom data, or when the data has no
     * videoID key. Missing optional fields default to empty strings, 0 or false.
     */
    private fun fetchPlaybackInfo(): PlaybackInfo? {
        return getRemoteMediaClient()?.mediaInfo?.customData?.takeIf { customData ->
            customData.has("videoID")
        }?.let { customData ->
            val trackTypeToken = object : TypeToken<MutableList<TextTrack>>() {}.type
            // A missing subtitles entry becomes the JSON text "[]", which Gson parses into an
            // empty list.
            val trackListJson = customData.optString("subtitles", "[]")

            val textTracks: MutableList<TextTrack> = Gson().fromJson(trackListJson, trackTypeToken)

            // optLong gives 0 when the value is missing or not a number.
            val videoID = customData.optLong("videoID")
            val streamProvider = OttStreamProvider(videoID)

            PlaybackInfo.Builder(streamProvider, null).apply {
                setSubtitles(textTracks)
                setVideoId(videoID)
                setVideoTitle(customData.optString("title", ""))
                setVideoDescription(customData.optString("description", ""))
                // The duration field is read as seconds.
                setVideoDuration(Duration.fromSeconds(customData.optLong("duration", 0L)))
                setVideoThumbnail(customData.optString("img", ""))
                setAccentColor(customData.optString("color", ""))
                setIsLive(customData.optBoolean("isLive", false))
            }.build()
        }
    }

    /**
     * Play, pause and stop are posted and do nothing when no session exists.
     */
    fun play() {
        withRemoteMediaClient { it.play() }
    }

    fun pause() {
        withRemoteMediaClient { it.pause() }
    }

    fun stop() {
        withRemoteMediaClient { it.stop() }
    }

    fun getVideoDuration(): Duration {
        // Uses the stored duration when it is known
        if (duration != Duration.UNKNOWN) {
            return duration
        }

        // Reads the receiver's custom data on each call; the result is not stored in duration.
        return fetchPlaybackInfo()?.videoDuration ?: Duration.UNKNOWN
    }

    /**
     * Seeks to a given timecode.
     */
    fun seekTo(timecode: Long) {
        // The timecode is passed to the receiver unchanged as the seek position.
        val seekOptions = MediaSeekOptions.Builder()
            .setPosition(timecode)
            .build()

        seek(seekOptions)
    }

    /**
     * Seeks to the default position, the end of the stream.
     */
    fun seekToDefaultPosition() {
        val seekOptions = MediaSeekOptions.Builder()
            .setIsSeekToInfinite(true)
            .build()

        seek(seekOptions)
    }

    /**
     * Posted like every other command, so a seek without a session is dropped.
     */
    private fun seek(seekOptions: MediaSeekOptions) {
        withRemoteMediaClient { it.seek(seekOptions) }
    }

    /**
     * Initialises the mediaRouteButton so it is captured by the CastContext.
     *
     * @param mediaRouteButton A reference to the MediaRouteButton defined in the layout that should be used
     * to trigger a search for available Cast devices.
     */
    @Suppress("TooGenericExceptionCaught")
    fun setUpMediaRouteButton(mediaRouteButton: MediaRouteButton) {

        try {
            // Uses the application context when there is one, else the button's own context.
            CastButtonFactory.setUpMediaRouteButton(
                context ?: mediaRouteButton.context,
                mediaRouteButton
            )

            // Replaces the selector the factory applied with this class's receiver-specific one.
            mediaRouteButton.routeSelector = mediaRouteSelector
        } catch (e: Exception) {
            // A failed setup is logged and the button stays as it was.
            Log.d(TAG, "Error while trying to setup media route button:  ${e.message}")
        }
    }

    /**
     * Needs both a route that matches the selector and more than one route not named
     * GUEST_MODE_DEVICE_NAME. For routes [default, TV, Nearby device], two are counted, minus one
     * gives 1, and the result is true.
     */
    fun hasAvailableDevices(): Boolean {
        if (context == null) return false

        // Ignoring the default route means only real cast targets make this true.
        val isDeviceAvailable = MediaRouter.getInstance(context)?.isRouteAvailable(
            mediaRouteSelector,
            MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE
        ) ?: false
        // Subtracts one route from the count, since the phone's own default route is part of the
        // router's list.
        val discoveredVideoDevices = (MediaRouter.getInstance(context)?.routes?.count {
            GUEST_MODE_DEVICE_NAME != it.name
        } ?: 0) - 1

        return isDeviceAvailable && discoveredVideoDevices > 0
    }

    /**
     * Draws white text with a black drop shadow on a fully transparent background; the outcome is
     * only logged.
     */
    private fun setupTextTrackStyle(remoteMediaClient: RemoteMediaClient) {
        val textTrackStyle = TextTrackStyle()
        textTrackStyle.setBackgroundColor(Color.argb(0, 255, 255, 255))
        textTrackStyle.setForegroundColor(Color.WHITE)
        textTrackStyle.setEdgeType(TextTrackStyle.EDGE_TYPE_DROP_SHADOW)
        textTrackStyle.setEdgeColor(Color.BLACK)

        remoteMediaClient.setTextTrackStyle(textTrackStyle).setResultCallback { mediaChannelResult ->
            logEvent("Updated text track style with success: " + mediaChannelResult.status.isSuccess)
        }
    }

    /**
     * Matches the label ignoring case, for example "english" against ["French", "English"] gives
     * index 1. Any miss, a null name or missing info turns subtitles off and clears
     * currentTextTrackName.
     */
    private fun setSelectedTextTrackName(textTrackName: String?) {
        val textTracks = getPlaybackInfo()?.textTracks

        var selectedTextTrackIndex: Int? = textTracks?.indexOfFirst { track ->
            textTrackName != null && textTrackName.equals(track.label, true)
        }

        // indexOfFirst returns -1 when nothing matches; null stands for no active track.
        if (selectedTextTrackIndex == -1) {
            selectedTextTrackIndex = null
        }

        currentTextTrackName = if (selectedTextTrackIndex == null) {
            null
        } else {
            textTrackName
        }

        setSelectedSubtitleByIndex(selectedTextTrackIndex)
    }

    /**
     * Finds the index by id ignoring case, but takes the label only from a track whose id is
     * exactly equal.
     */
    fun setSelectedTextTrackId(textTrackId: String?) {
        val textTracks = getPlaybackInfo()?.textTracks

        var selectedTextTrackIndex = textTracks?.indexOfFirst { track ->
            textTrackId != null && textTrackId.equals(track.id, true)
        }

        if (selectedTextTrackIndex == -1) {
            selectedTextTrackIndex = null
        }

        currentTextTrackName = textTracks?.firstOrNull { track -> track.id == textTrackId }?.label
        setSelectedSubtitleByIndex(selectedTextTrackIndex)
    }

    @Deprecated("Use {@link #setSelectedTextTrackId(String)} instead")
    fun setSelectedSubtitle(index: Int) {
        val textTrackIndex = if (index < 0) {
            null
        } else {
            index
        }

        setSelectedSubtitleByIndex(textTrackIndex)
    }

    /**
     * Keeps only one active-track request in flight. Picks made meanwhile overwrite one another,
     * so selecting 1, then 2, then null during an update applies only null afterwards.
     */
    private fun setSelectedSubtitleByIndex(selectedTextTrackIndex: Int?) {
        withRemoteMediaClient { remoteMediaClient ->
            if (updatingTextTracks) {
                // Applied once the running change completes, so the last selection wins.
                pendingTextTrack = selectedTextTrackIndex
                hasPendingTextTrack = true
                return@withRemoteMediaClient
            }
            // Set before the request, so a selection arriving before its callback is queued
            // instead of sent at once.
            updatingTextTracks = true

            remoteMediaClient.setActiveMediaTracks(
                if (selectedTextTrackIndex == null) {
                    // An empty id array turns off every track.
                    longArrayOf()
                } else {
                    longArrayOf(selectedTextTrackIndex.toLong())
                }
            ).setResultCallback { mediaChannelResult ->
                updatingTextTracks = false
                logEvent("Updated selected subtitle with success: " + mediaChannelResult.status.isSuccess)

                // Re-apply the text track style after changing the active tracks.
                setupTextTrackStyle(remoteMediaClient)
                // The queued pick goes through the same path again and is posted once more to the
                // main thread.
                if (hasPendingTextTrack) {
                    hasPendingTextTrack = false
                    setSelectedSubtitleByIndex(pendingTextTrack)
                }
            }
        }
    }

    private fun registerRemoteMediaClientListeners() {
        // Seeds the caches from the client's current state, counting buffering as playing, then
        // attaches the media callback and a 1000 ms progress listener.
        withRemoteMediaClient { remoteMediaClient ->
            isPlayingCache = remoteMediaClient.isPlaying || remoteMediaClient.isBuffering
            isPausedCache = getRemoteMediaClient()?.isPaused ?: false

            remoteMediaClient.registerCallback(remoteMediaCallback)
            remoteMediaClient.addProgressListener(progressListener, 1000)
        }
    }

    /**
     * Last repeat mode sent; it changes only when a client exists, because it is assigned inside
     * the posted block.
     */
    private var repeatMode: Int = MediaStatus.REPEAT_MODE_REPEAT_OFF

    /**
     * Sets the repeat mode.
     */
    fun setShouldLoop(shouldLoop: Boolean) {
        // true asks the receiver to repeat the current item; false turns repeating off.
        withRemoteMediaClient { remoteMediaClient ->
            repeatMode = if (shouldLoop) MediaStatus.REPEAT_MODE_REPEAT_SINGLE else MediaStatus.REPEAT_MODE_REPEAT_OFF
            remoteMediaClient.queueSetRepeatMode(repeatMode, JSONObject())
        }
    }

    internal fun logEvent(message: String) {
        if (DEBUG) {
            Log.d(TAG, message)
        }
    }

    /**
     * Posts delivery to the main thread and iterates a copy of the set, so a listener may add or
     * remove listeners during its callback. The lock is reentrant on the same thread.
     */
    internal fun triggerCastEvent(type: CastEvent, vararg eventParameter: Any?) {
        AndroidSchedulers.mainThread().scheduleDirect {
            synchronized(castManagerListeners) {
                val listeners = ArrayList(castManagerListeners)
                for (listener in listeners) {
                    when (type) {
                        CastEvent.ON_SESSION_STARTING -> listener.onSessionStarting()
                        CastEvent.ON_SESSION_STARTED -> listener.onSessionStarted()
                        CastEvent.ON_SESSION_START_FAILED -> listener.onSessionStartFailed()
                        CastEvent.ON_SESSION_ENDING -> listener.onSessionEnding()
                        CastEvent.ON_SESSION_ENDED -> listener.onSessionEnded()
                        CastEvent.ON_SESSION_SUSPENDED -> listener.onSessionSuspended()
                        CastEvent.ON_SESSION_RESUMING -> listener.onSessionResuming()
                        CastEvent.ON_SESSION_RESUMED -> listener.onSessionResumed()
                        CastEvent.ON_SESSION_RESUME_FAILED -> listener.onSessionResumeFailed()
                        CastEvent.ON_VIDEO_LOADING_SUCCESS -> listener.onVideoLoadingSuccess()
                        CastEvent.ON_VIDEO_PROGRESS_UPDATED -> {
                            (eventParameter.getOrNull(0) as? Number)?.toLong()?.let { progress ->
                                listener.onVideoProgressUpdated(progress)
                            }
                        }
                        CastEvent.ON_VIDEO_PLAYBACK_FINISHED -> listener.onVideoPlaybackFinished()
                        CastEvent.ON_VIDEO_LOADING_CANCELED -> listener.onVideoLoadingCanceled()
                        CastEvent.ON_VIDEO_LOADING_FAILED -> listener.onVideoLoadingFailed()
                        CastEvent.ON_VIDEO_STARTED_BUFFERING -> listener.onVideoStartedBuffering()
                        CastEvent.ON_VIDEO_FINISHED_BUFFERING -> listener.onVideoFinishedBuffering()
                        CastEvent.ON_VIDEO_RESUMED -> listener.onVideoPlaybackResumed()
                        CastEvent.ON_VIDEO_PAUSED -> listener.onVideoPlaybackPaused()
                    }
                }
            }
        }
    }

    /**
     * Each value maps to exactly one listener method in the when of triggerCastEvent, so adding a
     * value needs a matching branch there.
     */
    internal enum class CastEvent {
        ON_SESSION_STARTING,
        ON_SESSION_STARTED,
        ON_SESSION_START_FAILED,
        ON_SESSION_ENDING,
        ON_SESSION_ENDED,
        ON_SESSION_SUSPENDED,
        ON_SESSION_RESUMING,
        ON_SESSION_RESUMED,
        ON_SESSION_RESUME_FAILED,
        ON_VIDEO_LOADING_SUCCESS,
        ON_VIDEO_LOADING_CANCELED,
        ON_VIDEO_LOADING_FAILED,
        ON_VIDEO_PROGRESS_UPDATED,
        ON_VIDEO_PLAYBACK_FINISHED,
        ON_VIDEO_STARTED_BUFFERING,
        ON_VIDEO_FINISHED_BUFFERING,
        ON_VIDEO_RESUMED,
        ON_VIDEO_PAUSED
    }
}
