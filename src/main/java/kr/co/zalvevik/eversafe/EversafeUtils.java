/*
 * Produces six-digit time-based codes from an HMAC-SHA1 of the current 30-second window, checks a
 * supplied code against that window, works out a policy bitmask and finds the installed APK path.
 * The policy comes from the shared "policy" value when one is present, otherwise from the local
 * flags in the EversafeAdditionalMap. The generator and the checker share the static key and
 * window size, so two sides agree only when they use the same key and a matching clock.
 */
package kr.co.zalvevik.eversafe;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kr.co.zalvevik.eversafe.config.EversafeAdditionalMap;
import kr.co.zalvevik.eversafe.daah.DeprecatedAndroidApiHelper;

class EversafeUtils {
    private final static byte[] SECRET_KEY = "YOUR_SECRET_KEY".getBytes();
    private static final String ALGORITHM = "HmacSHA1";
    /**
     * Window length in milliseconds; every instant within the same 30,000 ms span yields the same
     * code.
     */
    public static final long DISTANCE = 30*1000;

    private final static long create(final long time) throws Exception {
        final byte[] data = new byte[8];
        long value = time;

        // Writes the counter big-endian into eight bytes: i runs from 7 down to 0 while value
        // shifts right 8 bits each pass, so data[7] holds the lowest byte.
        for (int i = 8; i-- > 0; value >>>= 8) {
            data[i] = (byte) value;
        }

        final SecretKeySpec signingKey = new SecretKeySpec(SECRET_KEY, ALGORITHM);
        final Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(signingKey);

        final byte[] hash = mac.doFinal(data);
        // The low nibble of the last byte of the 20-byte SHA1 MAC picks an offset from 0 to 15,
        // and offset+3 is at most 18, so the four bytes read stay inside the hash; e.g. a last
        // byte of 0x1A gives offset 10 and bytes 10 to 13.
        final int offset = hash[20 - 1] & 0xF;

        long truncatedHash = 0;
        for (int i = 0; i < 4; ++i) {
            truncatedHash <<= 8;
            truncatedHash |= (hash[offset + i] & 0xFF);
        }

        // Clearing the sign bit keeps the value non-negative before it is reduced to at most six
        // decimal digits.
        truncatedHash &= 0x7FFFFFFF;
        truncatedHash %= 1000000;

        return truncatedHash;
    }

    public final static String create(final Date date) throws Exception {
        // E.g. getTime() of 90,000 gives window 3; a result of 42 is then formatted as "000042".
        long time = (date.getTime()) / DISTANCE;
        return String.format("%06d", create(time));
    }

    protected final static boolean vertify(String value) throws Exception {
        // Compares only against the current window, so a code produced in the previous 30-second
        // span no longer matches.
        return create(new Date()).equals(value);
    }

    final static int getPolicy(EversafeContext context) {

        // A stored policy overrides the local flags; it is parsed as a decimal int, so a
        // non-numeric value throws NumberFormatException.
        String policy = context.getSharedDataString("policy");
        if (policy == null)
            return getLocalPolicy(context.getEversafeAdditionalMap());
        else
            return getPolicy(policy);
    }


    private static int getPolicy(String policy) {
        return Integer.parseInt(policy);
    }

    /**
     * Each enabled flag ORs its bits in; e.g. ADB and proxy give 0x40|0x400 = 0x440 (1088). OS
     * forgery sets four low bits and emulation sets two.
     */
    private static int getLocalPolicy(EversafeAdditionalMap map) {
        int policy = 0x00000000;

        if (map.getADB()) policy |= 0x00000040;
        if (map.getDebug()) policy |= 0x00000080;
        if (map.getOSForgery()) policy |= 0x0000000f;
        if (map.getProxy()) policy |= 0x00000400;
        if (map.isEmulate()) policy |= 0x00001800;
        if (map.isRemoteInst()) policy |= 0x00002000;
        if (map.isRemoteRun()) policy |= 0x00004000;

        return policy;

    }

    /**
     * Returns the sourceDir of this app's own package, looked up through the helper wrapper around
     * PackageManager.
     */
    static String getAPKPath(Context context) throws PackageManager.NameNotFoundException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        DeprecatedAndroidApiHelper.PackageManager pm = new DeprecatedAndroidApiHelper.PackageManager(context.getPackageManager());

        PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;

        return applicationInfo.sourceDir;

    }

}
