/*
 * Wraps Android platform objects and routes each call to the API that fits the running SDK level.
 * Earlier releases use the older, deprecated call, and later ones reach newer methods through
 * reflection. Each nested wrapper keeps one platform object fixed at construction and checks
 * Build.VERSION.SDK_INT on every call, so one instance works across OS versions. Reflective
 * lookups are redone per call and their checked exceptions pass to the caller, except that a
 * NameNotFoundException thrown inside the reflective getPackageInfo is unwrapped to match the
 * older path.
 */
package kr.co.zalvevik.eversafe.daah;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public final class DeprecatedAndroidApiHelper {
    /**
     * Base for the wrappers: the wrapped object is stored once in a final field and handed back
     * unchanged by getObject.
     */
    abstract static class AndroidObjectContainer<T> {
        private final T obj;

        public AndroidObjectContainer(final T obj) {
            this.obj = obj;
        }

        public T getObject() {
            return obj;
        }
    }

    public static final class TelephonyManager extends AndroidObjectContainer<android.telephony.TelephonyManager> {
        public TelephonyManager(final android.telephony.TelephonyManager _obj) {
            super(_obj);
        }

        private final int getNetworkTypeBeforeApi30() {
            return getObject().getNetworkType();
        }

        /**
         * Falls back to the deprecated getNetworkType when the device lacks the telephony data
         * feature, or when the app has no carrier privileges and both phone-state permissions are
         * denied. Only otherwise is getDataNetworkType called.
         */
        private final int getNetworkTypeFromApi30(final Context context) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            if (!context.getPackageManager().hasSystemFeature("android.hardware.telephony.data")) {
                return getNetworkTypeBeforeApi30();
            }

            // Carrier privileges alone are enough to skip the permission check.
            if (!(boolean)getObject().getClass().getMethod("hasCarrierPrivileges").invoke(getObject())) {
                final Method method = Class.forName("android.content.Context").getMethod("checkSelfPermission", String.class);

                final int resultReadBasicPhoneState = (int)method.invoke(context, "android.permission.READ_BASIC_PHONE_STATE");
                final int resultReadPhoneState = (int)method.invoke(context, "android.permission.READ_PHONE_STATE");

                // Either granted permission suffices; the fallback is taken only when both checks
                // report PERMISSION_DENIED.
                if ((android.content.pm.PackageManager.PERMISSION_DENIED == resultReadBasicPhoneState) && (android.content.pm.PackageManager.PERMISSION_DENIED == resultReadPhoneState)) {
                    return getNetworkTypeBeforeApi30();
                }
            }

            return (int)getObject().getClass().getMethod("getDataNetworkType").invoke(getObject());
        }

        /**
         * Devices without the telephony feature get NETWORK_TYPE_UNKNOWN at once, without touching
         * the wrapped manager. API 30 (R) and later take the checked path, earlier levels the
         * direct call.
         */
        public int getNetworkType(final Context context) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            if (!context.getPackageManager().hasSystemFeature("android.hardware.telephony")) {
                return android.telephony.TelephonyManager.NETWORK_TYPE_UNKNOWN;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return getNetworkTypeFromApi30(context);
            } else {
                return getNetworkTypeBeforeApi30();
            }
        }
    }

    public final static class PackageInfo extends AndroidObjectContainer<android.content.pm.PackageInfo> {
        public PackageInfo(final android.content.pm.PackageInfo _obj) {
            super(_obj);
        }

        /**
         * Before API 28 the version is read from the int versionCode field and widened to long.
         */
        private final long getLongVersionCodeBeforeApi28() {
            return getObject().versionCode;
        }

        private final long getLongVersionCodeFromApi28() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            return (long)getObject().getClass().getMethod("getLongVersionCode").invoke(getObject());
        }

        public long getLongVersionCode() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return getLongVersionCodeFromApi28();
            } else {
                return getLongVersionCodeBeforeApi28();
            }
        }

        private final void setLongVersionCodeBeforeApi28(final long _versionCode) {
            // The narrowing cast keeps only the low 32 bits: 4294967297L (2^32 + 1) is stored as
            // 1, and 2147483648L becomes -2147483648.
            getObject().versionCode = (int)_versionCode;
        }

        private final void setLongVersionCodeFromApi28(final long _versionCode) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            getObject().getClass().getMethod("setLongVersionCode", long.class).invoke(getObject(), _versionCode);
        }

        /**
         * API 28 (P) and later call setLongVersionCode reflectively, keeping the full long;
         * earlier levels go through the narrowing field write.
         */
        public void setLongVersionCode(final long _versionCode) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setLongVersionCodeFromApi28(_versionCode);
            } else {
                setLongVersionCodeBeforeApi28(_versionCode);
            }
        }
    }

    public static final class PackageManager extends AndroidObjectContainer<android.content.pm.PackageManager> {
        public PackageManager(final android.content.pm.PackageManager _obj) {
            super(_obj);
        }

        private final android.content.pm.PackageInfo getPackageInfoBeforeApi33(final String _packageName, final int _flags) throws android.content.pm.PackageManager.NameNotFoundException {
            return getObject().getPackageInfo(_packageName, _flags);
        }

        /**
         * From API 33 the flags must be wrapped in a PackageInfoFlags object. Its static of(long)
         * is invoked with a null receiver, and reflection widens the boxed int flags to the long
         * parameter. Passing flagsClass as the second parameter type selects that getPackageInfo
         * overload.
         */
        private final android.content.pm.PackageInfo getPackageInfoFromApi33(final String _packageName, final int _flags) throws android.content.pm.PackageManager.NameNotFoundException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            final Class<?> flagsClass = Class.forName("android.content.pm.PackageManager$PackageInfoFlags");
            final Method of = flagsClass.getMethod("of", long.class);
            final Method getPackageInfo = getObject().getClass().getMethod("getPackageInfo", String.class, flagsClass);

            try {
                return (android.content.pm.PackageInfo)getPackageInfo.invoke(getObject(), _packageName, flagsClass.cast(of.invoke(null, _flags)));
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof android.content.pm.PackageManager.NameNotFoundException) {
                    throw (android.content.pm.PackageManager.NameNotFoundException) e.getCause();
                }
                throw e;
            }
        }

        /**
         * TIRAMISU is API 33; below it the int-flags overload is called directly.
         */
        public android.content.pm.PackageInfo getPackageInfo(final String _packageName, final int _flags) throws android.content.pm.PackageManager.NameNotFoundException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return getPackageInfoFromApi33(_packageName, _flags);
            } else {
                return getPackageInfoBeforeApi33(_packageName, _flags);
            }
        }

        private final List<ApplicationInfo> getInstalledApplicationsBeforeApi33(final int _flags) {
            return getObject().getInstalledApplications(_flags);
        }

        /**
         * Uses the same flag wrapping as getPackageInfoFromApi33, but with ApplicationInfoFlags.
         * The result is an unchecked cast to List<ApplicationInfo>, and no exception from inside
         * the call is unwrapped.
         */
        private final List<ApplicationInfo> getInstalledApplicationsFromApi33(final int _flags) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
             final Class<?> flagsClass = Class.forName("android.content.pm.PackageManager$ApplicationInfoFlags");
             final Method of = flagsClass.getMethod("of", long.class);
             final Method getInstalledApplications = getObject().getClass().getMethod("getInstalledApplications", flagsClass);

             return (List<ApplicationInfo>)getInstalledApplications.invoke(getObject(), flagsClass.cast(of.invoke(null, _flags)));
        }

        /**
         * Chooses the path by SDK level, the same way getPackageInfo does.
         */
        public List<ApplicationInfo> getInstalledApplications(final int _flags) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return getInstalledApplicationsFromApi33(_flags);
            } else {
                return getInstalledApplicationsBeforeApi33(_flags);
            }
        }
    }
}
