package app.syrito.plugsetup;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.syrito.plug.setup";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.2.3";
    public static final int VERSION_CODE = 7;
    public static final String DEFAULT_BASE_URL = "https://service.example";
    public static final String TEST_BASE_URL = "https://staging.service.example";
    public static final String PLUG_PACKAGE = "app.syrito.plug";
    public static final String PLUG_SERVICE = "app.syrito.plug/app.syrito.porteragent.AgentService";
    public static final String PLUG_ACTIVITY = "app.syrito.plug/app.syrito.porteragent.SetupActivity";
}
