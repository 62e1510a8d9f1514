package tv.vhx;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.UUID;

import tv.vhx.api.models.authentication.OAuthToken;
import tv.vhx.api.models.customer.Customer;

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

    public String getPreviousEmail() {
        return prefs.getString("previous_email", null);
    }

    public void setPreviousEmail(String email) {
        prefs.edit().putString("previous_email", email).apply();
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
                .apply();
    }
}
