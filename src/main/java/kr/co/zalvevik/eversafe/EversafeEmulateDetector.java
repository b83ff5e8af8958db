/*
 * checkPackageName returns true when the package manager lookup for the name succeeds, and false
 * when it throws any exception.
 */
package kr.co.zalvevik.eversafe;

import android.content.Context;

import kr.co.zalvevik.eversafe.daah.DeprecatedAndroidApiHelper;

public final class EversafeEmulateDetector {
    public final boolean checkPackageName(Context context, String packageName) {
        try {
            new DeprecatedAndroidApiHelper.PackageManager(context.getPackageManager()).getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
