package in.ixradex.discover_branding;

public final class BuildConfig {
    public static final String APPLICATION_ID = "in.ixradex.discover_branding";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 74;
    public static final String VERSION_NAME = "1.8.91";
}
