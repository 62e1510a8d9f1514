package tv.vhx;

/**
 * Build constants, written as a plain source since this build has no generator for them.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "universal";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";

    private BuildConfig() {
    }
}
