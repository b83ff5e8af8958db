/*
 * Holds optional SDK settings as a string-keyed map of plain objects and reads them back as typed
 * values with per-setting defaults. Each named getter takes its key name and default from an
 * EversafeConfig constant, then goes through a typed accessor that returns the default when the
 * key is absent, its value is null, or its runtime class is not exactly the requested one.
 * Timeouts and the background maintenance interval are clamped after lookup, while all other
 * settings are returned as found. As a HashMap it has no synchronization, and entries can be
 * changed with put between reads.
 */
package kr.co.zalvevik.eversafe.config;

import java.util.HashMap;
import java.util.Map;

public final class EversafeAdditionalMap extends HashMap<String, Object> {
    /**
     * Inclusive bounds for the connect and read timeouts; a configured value outside them is
     * replaced by the constant's default.
     */
    public static final int MIN_TIME_OUT = 100;
    public static final int MAX_TIME_OUT = 60000;
    /**
     * Floor for the background maintenance interval; getBackgroundMaintenanceSec raises any value
     * at or below it to this.
     */
    private static final int DEFAULT_MAINTENANCE_SEC = 600;
    private static final long serialVersionUID = 1795013436506112L;

    public EversafeAdditionalMap() {
        super();
    }

    /**
     * Copies the given mappings into this map, so later puts or removes on the source map do not
     * show here; the values themselves are shared.
     */
    public EversafeAdditionalMap(final Map<String, Object> m) {
        super(m);
    }

    /**
     * Matches by exact runtime class, not assignability: a Long or Short stored under an int
     * setting, or an Object[] under a string-array setting, yields the default instead of a
     * conversion. The unchecked cast holds because the class was compared first.
     */
    private <T> T getValue(final String key, final Class<T> clazz, final T defaultValue) {
        final Object object = get(key);
        // Callers check containsKey first, so this lookup only runs for keys that are present; a
        // key present with a null value also yields the default.
        if (object != null && object.getClass() == clazz) {
            return (T) object;
        }
        return defaultValue;
    }

    public String getStringValue(final String key, final String defaultValue) {
        if (!containsKey(key)) {
            return defaultValue;
        }

        return getValue(key, String.class, defaultValue);
    }

    /**
     * Returns a primitive, so the Integer from getValue is unboxed; that Integer is never null
     * because the default passed in is already boxed from an int.
     */
    public int getIntValue(final String key, final int defaultValue) {
        if (!containsKey(key)) {
            return defaultValue;
        }

        return getValue(key, Integer.class, defaultValue);
    }

    /**
     * Returns a boxed Boolean that the named getters unbox; it is never null, since a missing,
     * null or non-Boolean value gives the boxed default.
     */
    public Boolean getBooleanValue(final String key, final boolean defaultValue) {
        if (!containsKey(key)) {
            return defaultValue;
        }

        return getValue(key, Boolean.class, defaultValue);
    }

    /**
     * The stored array is returned as is, not copied, so a caller writing into it changes what
     * this map holds.
     */
    public String[] getStringArrayValue(final String key, final String[] defaultValue) {
        if (!containsKey(key)) {
            return defaultValue;
        }

        return getValue(key, String[].class, defaultValue);
    }

    /**
     * The cast (int)key.getValue() needs the constant's default to be an Integer, or it throws
     * ClassCastException. Examples: a stored 50 or 60001 returns the default, while 100 and 60000
     * are kept. The default itself is not range-checked.
     */
    public int getConnectTimeout() {
        final EversafeConfig key = EversafeConfig.CONNECT_TIMEOUT;
        final int result = getIntValue(key.getKey(), (int)key.getValue());
        if ((result < MIN_TIME_OUT) || (result > MAX_TIME_OUT)) {
            return (int)key.getValue();
        }
        return result;
    }

    /**
     * Same lookup and 100 to 60000 range check as getConnectTimeout, using the READ_TIMEOUT
     * constant's key and default.
     */
    public int getReadTimeout() {
        final EversafeConfig key = EversafeConfig.READ_TIMEOUT;
        final int result = getIntValue(key.getKey(), (int)key.getValue());
        if ((result < MIN_TIME_OUT) || (result > MAX_TIME_OUT)) {
            return (int)key.getValue();
        }
        return result;
    }

    /**
     * For this and every boolean getter below, the constant's default must be a Boolean for the
     * cast to succeed; the value found is unboxed into the primitive result.
     */
    public boolean getAutoStart() {
        final EversafeConfig key = EversafeConfig.AUTO_START;
        return getBooleanValue(key.getKey(), (boolean)key.getValue());
    }

    public boolean getAutoLaunch() {
        final EversafeConfig key = EversafeConfig.AUTO_LAUNCH;
        return getBooleanValue(key.getKey(), (boolean)key.getValue());
    }

    public boolean isEmulate() {
        final EversafeConfig key = EversafeConfig.EMULATE;
        return getBooleanValue(key.getKey(), (boolean)key.getValue());
    }

    public boolean getProxy() {
        final EversafeConfig key = EversafeConfig.PROXY;
        return getBooleanValue(key.getKey(), (boolean)key.getValue());
    }

    public boolean getAddTokenInfo() {
        final EversafeConfig key = EversafeConfig.ADD_TOKENINFO;
        return getBooleanValue(key.getKey(), (boolean)key.getValue());
    }

    /**
     * A stored value is used only when its class is exactly String; otherwise the constant's
     * default is returned unchanged.
     */
    public String getVersionName() {
        final EversafeConfig key = EversafeConfig.VERSION_NAME;
        return getStringValue(key.getKey(), (String)key.getValue());
    }

    public String getVersionCode() {
        final EversafeConfig key = EversafeConfig.VERSION_CODE;
        return getStringValue(key.getKey(), (String)key.getValue());
    }

    public boolean getExitApp() {
        final EversafeConfig key = EversafeConfig.EXIT_APP;
        return getBooleanValue(key.getKey(), (boolean)key.getValue());
    }

    public boolean getPhoneNum() {
        final EversafeConfig key = EversafeConfig.PHONE_NUM;
        return getBooleanValue(key.getKey(), (boolean)key.getValue());
    }

    public boolean getBlkdg() {
        final EversafeConfig key = EversafeConfig.BLK_DG;
        return getBooleanValue(key.getKey(), (boolean)key.getValue());
    }

    public boolean getModulePath() {
        final EversafeConfig key = EversafeConfig.MODULE_PATH;
        return getBooleanValue(key.getKey(), (boolean)key.getValue());
    }

    public boolean getLocalLang() {
        final EversafeConfig key = EversafeConfig.LOCAL_LANG;
        return getBooleanValue(key.getKey(), (boolean)key.getValue());
    }

    public boolean getVer10() {
        final EversafeConfig key = EversafeConfig.VER10;
        return getBooleanValue(key.getKey(), (boolean)key.getValue());
    }

    public boolean getDebug() {
        final EversafeConfig key = EversafeConfig.DEBUG;
        return getBooleanValue(key.getKey(), (boolean)key.getValue());
    }

    public boolean getOSForgery() {
        final EversafeConfig key = EversafeConfig.OS_FORGERY;
        return getBooleanValue(key.getKey(), (boolean)key.getValue());
    }

    public boolean getADB() {
        final EversafeConfig key = EversafeConfig.ADB;
        return getBooleanValue(key.getKey(), (boolean)key.getValue());
    }

    public boolean getOTPTime() {
        final EversafeConfig key = EversafeConfig.OTPTIME;
        return getBooleanValue(key.getKey(), (boolean)key.getValue());
    }

    public boolean getGlobalLang() {
        final EversafeConfig key = EversafeConfig.GLOBAL_LANG;
        return getBooleanValue(key.getKey(), (boolean)key.getValue());
    }

    public boolean isPaused() {
        final EversafeConfig key = EversafeConfig.PAUSED;
        return getBooleanValue(key.getKey(), (boolean)key.getValue());
    }

    /**
     * Only a lower bound applies: a stored 300 or 600 becomes 600, while 900 stays 900, and no
     * upper limit is checked. The floor also applies to the constant's default.
     */
    public int getBackgroundMaintenanceSec() {
        final EversafeConfig key = EversafeConfig.BACKGROUND_MAINTENANCE_TIME;
        int result = getIntValue(key.getKey(), (int)key.getValue());
        if (result <= DEFAULT_MAINTENANCE_SEC) {
            result = DEFAULT_MAINTENANCE_SEC;
        }
        return result;
    }

    public boolean isRemoteInst() {
        final EversafeConfig key = EversafeConfig.REMOTE_INST;
        return getBooleanValue(key.getKey(), (boolean)key.getValue());
    }

    public boolean isRemoteRun() {
        final EversafeConfig key = EversafeConfig.REMOTE_RUN;
        return getBooleanValue(key.getKey(), (boolean)key.getValue());
    }

    /**
     * Either the stored array or the constant's own default array is returned directly, so both
     * are shared rather than copied.
     */
    public String[] getServerPublicKeyHashes() {
        final EversafeConfig key = EversafeConfig.SERVER_PUBLIC_KEY_HASHES;

        return getStringArrayValue(key.getKey(), (String[])key.getValue());
    }

    public boolean isBypassCapable() {
        final EversafeConfig key = EversafeConfig.BYPASS_CAPABLE;
        return getBooleanValue(key.getKey(), (boolean) key.getValue());
    }

    public boolean isLocalSecureStorage() {
        final EversafeConfig key = EversafeConfig.LOCAL_SECURE_STORAGE;
        return getBooleanValue(key.getKey(), (boolean) key.getValue());
    }

    public boolean isForceBasicMode() {
        final EversafeConfig key = EversafeConfig.FORCE_BASIC_MODE;
        return getBooleanValue(key.getKey(), (boolean) key.getValue());
    }
}
