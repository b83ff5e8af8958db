package jp.co.cyvatro.sbitoshinapp.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import jp.co.cyvatro.sbitoshinapp.BuildConfig;

/**
 * 端末・OSに関するユーティリティメソッド
 */
public class AndroidUtil {

    /**
     * The WebView's default agent followed by the app's marker and version, so the contents server
     * can tell the app from a browser.
     */
    public static String makeCustomUserAgent(String defaultUA) {
        return defaultUA + " " + BuildConfig.APPLICATION_ID + "/" + BuildConfig.VERSION_NAME;
    }

    /**
     * The versionName of the installed package, or "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * WebViews before KitKat (not Chromium based) draw wrongly with hardware acceleration.
     */
    public static boolean needsDisabledHardwareAcceleration() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }
}
