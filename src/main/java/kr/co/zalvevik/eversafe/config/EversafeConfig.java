package kr.co.zalvevik.eversafe.config;

/**
 * Option keys of the additional map passed to initialize, with their defaults. Boolean and Integer
 * defaults must not be null, because EversafeAdditionalMap casts and unboxes them.
 *
 * <p>Timeouts and the auto start / auto launch flags follow the initial values of Eversafe's fields
 * (isLocalMode 0 is auto start on, isLaunchMode 0 is auto launch off). The detection flags that make
 * up the local policy and localLang are on unless the app turns them off; the remaining switches
 * are off unless the app turns them on.</p>
 */
public enum EversafeConfig {
    CONNECT_TIMEOUT("connectTimeout", 5000),
    READ_TIMEOUT("readTimeout", 10000),
    AUTO_START("autoStart", true),
    AUTO_LAUNCH("autoLaunch", false),
    EMULATE("emulate", true),
    PROXY("proxy", true),
    ADD_TOKENINFO("addTokenInfo", false),
    VERSION_NAME("versionName", null),
    VERSION_CODE("versionCode", null),
    EXIT_APP("exitApp", false),
    PHONE_NUM("phoneNum", false),
    BLK_DG("blkdg", false),
    MODULE_PATH("modulePath", false),
    LOCAL_LANG("localLang", true),
    VER10("ver10", false),
    DEBUG("debug", true),
    OS_FORGERY("osForgery", true),
    ADB("adb", true),
    OTPTIME("otpTime", false),
    GLOBAL_LANG("globalLang", false),
    PAUSED("paused", false),
    BACKGROUND_MAINTENANCE_TIME("backgroundMaintenanceTime", 600),
    REMOTE_INST("remoteInst", true),
    REMOTE_RUN("remoteRun", true),
    SERVER_PUBLIC_KEY_HASHES("serverPublicKeyHashes", null),
    BYPASS_CAPABLE("bypassCapable", false),
    LOCAL_SECURE_STORAGE("localSecureStorage", false),
    FORCE_BASIC_MODE("forceBasicMode", false);

    private final String key;
    private final Object value;

    EversafeConfig(final String key, final Object value) {
        this.key = key;
        this.value = value;
    }

    /**
     * The key looked up in the additional map.
     */
    public String getKey() {
        return key;
    }

    /**
     * The default used when the map has no usable value for the key.
     */
    public Object getValue() {
        return value;
    }
}
