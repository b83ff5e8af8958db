/*
 * validateApkPath returns 1 or 0 from path checks against /data/app/<applicationId>. A path not
 * containing the id gives 0. A path of the form /data/app/<id>-X.apk or /data/app/<id>-X/base.apk
 * gives 1. Otherwise it returns 0 if any installed app's sourceDir has that form, and 1 if none
 * does or an exception occurs.
 */
package kr.co.zalvevik.eversafe;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import kr.co.zalvevik.eversafe.daah.DeprecatedAndroidApiHelper;

public class EversafeCheckValidLibrary {
    static String TAG = EversafeCheckValidLibrary.class.getSimpleName();

    public final int validateApkPath(Context context, String loadPath, String applicationId) {
        try {
            if (!loadPath.contains(applicationId)) {
                return 0;
            }

            if (loadPath.startsWith("/data/app/" + applicationId)) {
                // Example: id "com.example.app", path "/data/app/com.example.app-1/base.apk"
                // leaves suffix "-1/base.apk", which passes the second test and returns 1.
                String suffix = loadPath.substring(("/data/app/" + applicationId).length());
                // First form is a flat file with no further slash, such as "-1.apk"; the second
                // allows a subdirectory ending in base.apk.
                if (!suffix.contains("/") && suffix.startsWith("-") && suffix.endsWith(".apk")) {
                    return 1;
                }
                if (suffix.startsWith("-") && suffix.endsWith("/base.apk")) {
                    return 1;
                }
            }

            // Reached only when loadPath is not in the expected form; the same two tests are
            // applied to each installed app's sourceDir.
            for (ApplicationInfo applicationInfo : new DeprecatedAndroidApiHelper.PackageManager(context.getPackageManager()).getInstalledApplications(PackageManager.GET_META_DATA)) {
                if (applicationInfo.sourceDir.startsWith("/data/app/" + applicationId)) {
                    String suffix = applicationInfo.sourceDir.substring(("/data/app/" + applicationId).length());
                    if (!suffix.contains("/") && suffix.startsWith("-") && suffix.endsWith(".apk")) {
                        return 0;
                    }
                    if (suffix.startsWith("-") && suffix.endsWith("/base.apk")) {
                        return 0;
                    }
                }
            }
        } catch (Exception e) {
            // Nothing
        }

        // Also reached when any exception is swallowed above.
        return 1;
    }

}
