package supermovies.innovate.sulotion;

/**
 * Build constants, written by hand as there is no Gradle to generate them.
 * They match the manifest's versionName and versionCode.
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "1.0";
    public static final int    VERSION_CODE = 1;
}
