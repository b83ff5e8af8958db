/*
 * Helpers for other installed apps: one asks the package manager whether the smart-auth app is
 * present, the other sends the user to a package's store listing.
 */
package jp.co.cyvatro.sbitoshinapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import jp.co.cyvatro.sbitoshinapp.R;
import jp.co.cyvatro.sbitoshinapp.SbiToshinApplication;

/**
 * 他アプリとの連携に関するユーティリティメソッド
 */
public class OSUtil {

    /**
     * Whether the smart-auth app (R.string.smartAppPackageName) is installed on this device.
     */
    public static boolean checkAppInstalled() {
        Context context = SbiToshinApplication.getInstance();
        try {
            // Only whether the package exists matters; getPackageInfo throws NameNotFoundException
            // for a package that is not installed, and that becomes false.
            context.getPackageManager().getPackageInfo(context.getString(R.string.smartAppPackageName), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the store page of packageName.
     */
    public static void openPlayStore(Activity activity, String packageName) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }
}
