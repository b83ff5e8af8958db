package kr.co.zalvevik.eversafe.log;

import android.util.Log;

/**
 * SDK logging through android.util.Log. The message is used as a String.format pattern only when
 * arguments are given, so a plain message may contain '%'. A null message is logged as "null".
 */
public final class EversafeLog {

    private EversafeLog() {
    }

    private static String format(final String msg, final Object... args) {
        if (msg == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return msg;
        }
        return String.format(msg, args);
    }

    public static void d(final String tag, final String msg, final Object... args) {
        Log.d(tag, format(msg, args));
    }

    public static void i(final String tag, final String msg, final Object... args) {
        Log.i(tag, format(msg, args));
    }

    public static void w(final String tag, final String msg, final Object... args) {
        Log.w(tag, format(msg, args));
    }

    public static void e(final String tag, final String msg, final Object... args) {
        Log.e(tag, format(msg, args));
    }

    public static void d(final Throwable tr, final String tag, final String msg, final Object... args) {
        Log.d(tag, format(msg, args), tr);
    }

    public static void w(final Throwable tr, final String tag, final String msg, final Object... args) {
        Log.w(tag, format(msg, args), tr);
    }

    public static void e(final Throwable tr, final String tag, final String msg, final Object... args) {
        Log.e(tag, format(msg, args), tr);
    }
}
