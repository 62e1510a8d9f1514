/*
 * Wraps one VimeoVideoPlayer together with the PlaybackInfo last set on it. It answers the
 * controls' questions about state, duration, tracks and available actions, and forwards their
 * commands to the player. setPlaybackInfo must come before startPlayback, which otherwise returns
 * without doing anything. setLiveEventHandler must also come first if a live stream is to go
 * through the live stream manager instead of loadVideo. The subtitle choice is stored in the app
 * preferences per video id by selectTextTrack and read back by restoreTextTrack on each start.
 */
package tv.vhx.video.player;

import android.widget.FrameLayout;

import androidx.mediarouter.app.MediaRouteButton;

import com.valrebex.player.chromecast.CastManager;
import com.valrebex.player.core.PlaybackInfo;
import com.valrebex.player.core.TextTrack;
import com.valrebex.player.core.VimeoVideoPlayer;
import com.valrebex.player.ott.live.OttLiveStreamManager;
import com.valrebex.player.ott.models.video.Duration;
import com.valrebex.player.ott.models.video.LiveStatus;
import com.valrebex.player.ott.models.video.OttVideo;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import tv.vhx.VHXApplication;

/**
 * The app's view of the {@link VimeoVideoPlayer}: the video to play, the state of its playback,
 * and the actions its controls offer. Ads are not played in this build, so no ad is ever displayed.
 */
public class PlayerAdapter {
    public enum Action { PlayPause, Rewind, Forward, SkipPrevious, SkipNext, Subtitles, FullScreen, ChromeCast }

    /**
     * The step, in milliseconds, for forward and rewind: 10 seconds either way.
     */
    private static final long SEEK_STEP_MS = 10_000L;

    private final VimeoVideoPlayer player;
    /**
     * Null until setPlaybackInfo; isLive, getDuration, getTextTracks, selectTextTrack and
     * startPlayback each check for null before reading it.
     */
    private PlaybackInfo playbackInfo;
    /**
     * Read only by startPlayback, to supply a missing title when its id matches the playback
     * info's video id.
     */
    private OttVideo analyticsVideo;
    /**
     * Null until setLiveEventHandler; while null, even a live playback info goes straight to
     * loadVideo.
     */
    private OttLiveStreamManager liveStreamManager;

    public PlayerAdapter(VimeoVideoPlayer player) {
        this.player = player;
    }

    public PlaybackInfo getPlaybackInfo() {
        return playbackInfo;
    }

    public void setPlaybackInfo(PlaybackInfo playbackInfo) {
        this.playbackInfo = playbackInfo;
    }

    public boolean isLive() {
        return playbackInfo != null && playbackInfo.isLive();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public boolean isPaused() {
        return player.isPaused();
    }

    public boolean isCasting() {
        return player.isCasting();
    }

    public boolean isDisplayingAd() {
        return false;
    }

    /**
     * Needs a non-live video with a known positive duration; with no ad ever displayed, the ad
     * check never blocks seeking.
     */
    public boolean isSeekEnabled() {
        return !isLive() && !isDisplayingAd() && getDuration().getSeconds() > 0;
    }

    /** In milliseconds. */
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /** The player's once it knows it, else the one the playback info gives. */
    public Duration getDuration() {
        Duration duration = player.getDuration();
        // Example: before loading, the player reports 0 seconds, so the info's duration, say 95 s,
        // is used. With no info set, the player's value is returned even if it is zero.
        return duration.getSeconds() > 0 || playbackInfo == null ? duration : playbackInfo.getVideoDuration();
    }

    public TextTrack getSelectedTextTrack() {
        return player.getSelectedTextTrack();
    }

    public List<TextTrack> getTextTracks() {
        // An empty list when nothing is loaded, so getAvailableActions leaves out Subtitles.
        return playbackInfo == null ? Collections.emptyList() : playbackInfo.getTextTracks();
    }

    /** Shows the subtitles and keeps the choice for the video. */
    public void selectTextTrack(TextTrack textTrack) {
        // The choice is saved only when the video id is known; a null track saves a null id, so
        // turning subtitles off is also remembered.
        if (playbackInfo != null) {
            VHXApplication.Companion.getPreferences().setTextTrackId(playbackInfo.getVideoId(), textTrack == null ? null : textTrack.getId());
        }
        player.selectTextTrack(textTrack);
    }

    public void play() {
        player.play();
    }

    public void pause() {
        player.pause();
    }

    /** Stops where it is, so that playback can start again from there. */
    public void stopPlayback() {
        player.pause();
    }

    public void forward() {
        // Clamped to the end: at 88_000 ms of a 95 s video it seeks to 95_000, not 98_000.
        player.seekTo(Math.min(getCurrentPosition() + SEEK_STEP_MS, getDuration().getMillis()));
    }

    public void rewind() {
        // Clamped at the start: at 4_000 ms it seeks to 0 rather than -6_000.
        player.seekTo(Math.max(getCurrentPosition() - SEEK_STEP_MS, 0L));
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public void removeVideoPlayer() {
        player.removeVideoPlayer();
    }

    public void stopCastAndResetCastPlaybackInfo() {
        CastManager castManager = VHXApplication.Companion.getCastManager();
        // Acts only when a cast manager exists and the player reports casting; otherwise this does
        // nothing.
        if (castManager != null && isCasting()) {
            castManager.stop();
            castManager.setPlaybackInfo(null);
        }
    }

    /** Names the video in the player's analytics events. */
    public void setupAnalyticsData(OttVideo video) {
        analyticsVideo = video;
    }

    /**
     * Plays the loaded playback info; a live stream plays only once it has started, and its other
     * states reach the live event handler.
     */
    public void startPlayback(OttVideo video) {
        PlaybackInfo info = playbackInfo;
        if (info == null) return;
        // The title is filled in only when the info has none and the analytics video has the same
        // id and a title. The builder makes a new info, and the playbackInfo field keeps the
        // untitled one.
        if (info.getVideoTitle() == null && analyticsVideo != null && analyticsVideo.getId() == info.getVideoId() && analyticsVideo.getTitle() != null) {
            info = new PlaybackInfo.Builder(info).setVideoTitle(analyticsVideo.getTitle()).build();
        }
        if (info.isLive() && liveStreamManager != null) {
            LiveStatus liveStatus = video.getLiveStatus();
            // A video without a live status is treated as already started.
            liveStreamManager.start(info, liveStatus == null ? LiveStatus.STARTED : liveStatus);
        } else {
            player.loadVideo(info);
        }
        // Runs on both paths, after the load or live start has been requested.
        restoreTextTrack(info);
    }

    /** The subtitles chosen before for the video, else its first closed captions. */
    private void restoreTextTrack(PlaybackInfo info) {
        // The first closed-caption track, if any, is the default offered to the preferences
        // lookup.
        TextTrack closedCaptions = null;
        for (TextTrack track : info.getTextTracks()) {
            if (track.isClosedCaption()) {
                closedCaptions = track;
                break;
            }
        }
        // The preferences choose the id from the stored choice, the video's tracks and that
        // default.
        String id = VHXApplication.Companion.getPreferences().getTextTrackId(info.getVideoId(), info.getTextTracks(), closedCaptions);
        for (TextTrack track : info.getTextTracks()) {
            // Every track whose id matches is selected; with a null id or no match, no track is
            // selected here.
            if (id != null && id.equals(track.getId())) player.selectTextTrack(track);
        }
    }

    public void setLiveEventHandler(Function1<OttLiveStreamManager.LiveEvent, Unit> handler) {
        // Each call replaces the manager with a new one on the same player, so only the latest
        // handler receives live events.
        liveStreamManager = new OttLiveStreamManager(player, handler);
    }

    public Set<Action> getAvailableActions() {
        // EnumSet.of returns a mutable set, so the additions below work. Play/pause, fullscreen
        // and cast are offered in every case.
        Set<Action> actions = EnumSet.of(Action.PlayPause, Action.FullScreen, Action.ChromeCast);
        if (!isLive()) {
            // Seeking and skipping are offered only for on-demand video.
            actions.addAll(EnumSet.of(Action.Rewind, Action.Forward, Action.SkipPrevious, Action.SkipNext));
        }
        if (!getTextTracks().isEmpty()) actions.add(Action.Subtitles);
        return actions;
    }

    public void notifyFullscreenStateChanged(boolean isFullscreen) {
        player.notifyFullscreenStateChanged(isFullscreen);
    }

    public void setupPlayerView(FrameLayout container) {
        player.setupPlayerView(container);
    }

    public void setUpMediaRouteButton(MediaRouteButton mediaRouteButton) {
        CastManager castManager = VHXApplication.Companion.getCastManager();
        if (castManager != null) castManager.setUpMediaRouteButton(mediaRouteButton);
    }
}
