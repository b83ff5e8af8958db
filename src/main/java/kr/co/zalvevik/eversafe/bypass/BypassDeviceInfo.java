package kr.co.zalvevik.eversafe.bypass;

import android.content.Context;
import android.os.Build;

/**
 * The device facts sent with a bypass token and matched against the bypass policy.
 */
public final class BypassDeviceInfo {
    /** Same value as Eversafe.sdkVersion. */
    private static final String LIB_VERSION = "3.10.18";

    private final String arch;
    private final String deviceModel;
    private final String andVer;

    public BypassDeviceInfo(Context context) {
        arch = (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) ? Build.SUPPORTED_ABIS[0] : "";
        deviceModel = Build.MODEL;
        andVer = Build.VERSION.RELEASE;
    }

    public String getArch() {
        return arch;
    }

    /**
     * Empty: reading the number needs a phone permission the app does not hold.
     */
    public String getPhoneNumber() {
        return "";
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getAndVer() {
        return andVer;
    }

    public String getLibVer() {
        return LIB_VERSION;
    }
}
