package tv.vhx;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.List;
import java.util.UUID;

import com.valrebex.player.core.TextTrack;

import tv.vhx.api.models.authentication.OAuthToken;
import tv.vhx.api.models.customer.Avatar;
import tv.vhx.api.client.remote.AccessApiClient;
import tv.vhx.api.models.customer.Customer;
import tv.vhx.api.models.video.DownloadQuality;
import tv.vhx.api.models.video.StreamQuality;
import tv.vhx.billing.ReceiptData;
import tv.vhx.util.Branded;

/**
 * The app's settings and signed-in state, kept in the default shared preferences.
 */
public class Preferences {
    private static final String NAME = "vhx_preferences";
    private static final Gson GSON = new Gson();

    private final Context context;
    private final SharedPreferences prefs;

    private Preferences(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static Preferences with(Context context) {
        return new Preferences(context.getApplicationContext());
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    /**
     * A QA server is used only when the QA settings are on and a base URL was set for it.
     */
    public boolean isQaSettingsEnabled() {
        return prefs.getBoolean("qa_settings_enabled", false);
    }

    public String getBaseUrl() {
        return prefs.getString("base_url", context.getString(R.string.ott_api_base_url));
    }

    public void setBaseUrl(String baseUrl) {
        prefs.edit().putString("base_url", baseUrl).apply();
    }

    public OAuthToken getPrivateOAuthToken() {
        return GSON.fromJson(prefs.getString("private_oauth_token", null), OAuthToken.class);
    }

    public void setPrivateOAuthToken(OAuthToken token) {
        prefs.edit().putString("private_oauth_token", token == null ? null : GSON.toJson(token)).apply();
    }

    /**
     * The token requests go with first: the signed-in user's.
     */
    public OAuthToken getPriorityOAuthToken() {
        return getPrivateOAuthToken();
    }

    /**
     * Counts a video watched to its end, once per viewing.
     */
    public void increaseVideoViews(long videoId) {
        String key = "video_views." + videoId;
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }

    public boolean isLoggedIn() {
        return getPrivateOAuthToken() != null;
    }

    public Customer getCustomer() {
        return GSON.fromJson(prefs.getString("customer", null), Customer.class);
    }

    public void setCustomer(Customer customer) {
        prefs.edit().putString("customer", customer == null ? null : GSON.toJson(customer)).apply();
    }

    public String getUserId() {
        Customer customer = getCustomer();
        return customer == null ? null : customer.getId();
    }

    public String getUserName() {
        Customer customer = getCustomer();
        return customer == null ? null : customer.getUserName();
    }

    public String getUserEmail() {
        Customer customer = getCustomer();
        return customer == null ? null : customer.getEmail();
    }

    /**
     * The signed-in user's picture; without one, an avatar with no URL.
     */
    public Avatar getUserAvatar() {
        Customer customer = getCustomer();
        return customer == null || customer.getAvatar() == null ? new Avatar(null) : customer.getAvatar();
    }

    /**
     * The name to show for the signed-in user: the account name, else the email.
     */
    public String getValidUserName() {
        Customer customer = getCustomer();
        if (customer == null) return null;
        String name = customer.getUserName();
        return name == null || name.trim().isEmpty() ? customer.getEmail() : name;
    }

    /**
     * Whether the signed-in user has bought or rented a product, as of the last permissions update.
     */
    public boolean hasUnlockedTvods() {
        return !AccessApiClient.INSTANCE.getUnlockedProductIds().isEmpty();
    }

    public String getPreviousEmail() {
        return prefs.getString("previous_email", null);
    }

    public void setPreviousEmail(String email) {
        prefs.edit().putString("previous_email", email).apply();
    }

    /**
     * The email typed in the gate's email step, which the later steps sign in or sign up with.
     */
    public String getSubscriptionEmail() {
        return prefs.getString("subscription_email", null);
    }

    public void setSubscriptionEmail(String email) {
        prefs.edit().putString("subscription_email", email).apply();
    }

    /**
     * A paid purchase whose receipt the server has not associated with an account yet.
     */
    public ReceiptData getUnsentReceiptData() {
        return GSON.fromJson(prefs.getString("unsent_receipt_data", null), ReceiptData.class);
    }

    public void setUnsentReceiptData(ReceiptData receipt) {
        prefs.edit().putString("unsent_receipt_data", receipt == null ? null : GSON.toJson(receipt)).apply();
    }

    /**
     * Browsing without an account, once the welcome gate was left.
     */
    public boolean isBrowsingEnabled() {
        return prefs.getBoolean("browsing_enabled", false);
    }

    public void setBrowsingEnabled(boolean browsingEnabled) {
        prefs.edit().putBoolean("browsing_enabled", browsingEnabled).apply();
    }

    /**
     * True on the first call after the install only.
     */
    public boolean firstTimeLaunchingApp() {
        boolean first = !prefs.contains("launched_before");
        if (first) prefs.edit().putBoolean("launched_before", true).apply();
        return first;
    }

    public boolean getSsoEnabled() {
        return prefs.getBoolean("sso_enabled", false);
    }

    /**
     * Made once per install and kept across sign-outs.
     */
    public String getRandomDeviceId() {
        String id = prefs.getString("random_device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("random_device_id", id).apply();
        }
        return id;
    }

    public boolean getAutoplay() {
        return prefs.getBoolean("autoplay", context.getResources().getBoolean(R.bool.default_autoplay));
    }

    public void setAutoplay(boolean autoplay) {
        prefs.edit().putBoolean("autoplay", autoplay).apply();
    }

    public boolean getReceiveNotifications() {
        return prefs.getBoolean("receive_notifications", true);
    }

    public void setReceiveNotifications(boolean receiveNotifications) {
        prefs.edit().putBoolean("receive_notifications", receiveNotifications).apply();
    }

    public boolean getUseLightTheme() {
        return prefs.getBoolean("use_light_theme", Branded.INSTANCE.isLightThemeDefault());
    }

    public void setUseLightTheme(boolean useLightTheme) {
        prefs.edit().putBoolean("use_light_theme", useLightTheme).apply();
    }

    public boolean getHideContinueWatching() {
        return prefs.getBoolean("hide_continue_watching", false);
    }

    public void setHideContinueWatching(boolean hideContinueWatching) {
        prefs.edit().putBoolean("hide_continue_watching", hideContinueWatching).apply();
    }

    public boolean getLoopVideos() {
        return prefs.getBoolean("loop_videos", false);
    }

    public void setLoopVideos(boolean loopVideos) {
        prefs.edit().putBoolean("loop_videos", loopVideos).apply();
    }

    public boolean getContinuousPlayback() {
        return prefs.getBoolean("continuous_playback", true);
    }

    public void setContinuousPlayback(boolean continuousPlayback) {
        prefs.edit().putBoolean("continuous_playback", continuousPlayback).apply();
    }

    public boolean getBackgroundAudio() {
        return prefs.getBoolean("background_audio", false);
    }

    public void setBackgroundAudio(boolean backgroundAudio) {
        prefs.edit().putBoolean("background_audio", backgroundAudio).apply();
    }

    public boolean isPipModeAllowed() {
        return prefs.getBoolean("pip_mode_allowed", true);
    }

    public void setPipModeAllowed(boolean pipModeAllowed) {
        prefs.edit().putBoolean("pip_mode_allowed", pipModeAllowed).apply();
    }

    /**
     * Raised once entering picture-in-picture has failed on this device.
     */
    public boolean getDetectedPipError() {
        return prefs.getBoolean("detected_pip_error", false);
    }

    public boolean getSyncOverWifiOnly() {
        return prefs.getBoolean("sync_over_wifi_only", false);
    }

    public void setSyncOverWifiOnly(boolean syncOverWifiOnly) {
        prefs.edit().putBoolean("sync_over_wifi_only", syncOverWifiOnly).apply();
    }

    public StreamQuality getStreamQuality() {
        return StreamQuality.valueOf(prefs.getString("stream_quality", StreamQuality.AUTO.name()));
    }

    public void setStreamQuality(StreamQuality streamQuality) {
        prefs.edit().putString("stream_quality", streamQuality.name()).apply();
    }

    public DownloadQuality getDownloadQuality() {
        return DownloadQuality.valueOf(prefs.getString("download_quality", DownloadQuality.HIGH.name()));
    }

    public void setDownloadQuality(DownloadQuality downloadQuality) {
        prefs.edit().putString("download_quality", downloadQuality.name()).apply();
    }

    /**
     * The subtitles chosen for the item, while it still has them; with no choice stored,
     * [autoSelectCCOption]'s. Null for none.
     */
    public String getTextTrackId(long itemId, List<TextTrack> availableTextTracks, TextTrack autoSelectCCOption) {
        String key = "text_track_" + itemId;
        if (!prefs.contains(key)) return autoSelectCCOption == null ? null : autoSelectCCOption.getId();
        String id = prefs.getString(key, "");
        for (TextTrack track : availableTextTracks) {
            if (id.equals(track.getId())) return id;
        }
        return null;
    }

    /**
     * Stores the subtitles chosen for the item; null for none.
     */
    public void setTextTrackId(long itemId, String textTrackId) {
        prefs.edit().putString("text_track_" + itemId, textTrackId == null ? "" : textTrackId).apply();
    }

    /**
     * Writes the default of each setting that has no value yet.
     */
    public void updatePreferenceValues() {
        if (!prefs.contains("autoplay")) {
            prefs.edit().putBoolean("autoplay", context.getResources().getBoolean(R.bool.default_autoplay)).apply();
        }
    }

    /**
     * Clears everything but the install's device id and the API server setting, so that requests
     * still in flight at sign-out, such as the token revocation, reach the server that issued the
     * token.
     */
    public void clearAll() {
        String deviceId = getRandomDeviceId();
        String baseUrl = prefs.getString("base_url", null);
        boolean qaSettingsEnabled = isQaSettingsEnabled();
        prefs.edit().clear()
                .putString("random_device_id", deviceId)
                .putString("base_url", baseUrl)
                .putBoolean("qa_settings_enabled", qaSettingsEnabled)
                .putBoolean("launched_before", true)
                .apply();
    }
}
