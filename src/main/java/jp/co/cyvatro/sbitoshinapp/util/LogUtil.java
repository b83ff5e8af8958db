package jp.co.cyvatro.sbitoshinapp.util;

import android.util.Log;

import jp.co.cyvatro.sbitoshinapp.BuildConfig;

/**
 * Logs through android.util.Log only while BuildConfig.DEBUG is true.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }

    /**
     * Log.d appends the throwable's stack trace to the message.
     */
    public static void d(String tag, String msg, Throwable tr) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg, tr);
        }
    }

    public static void v(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.v(tag, msg);
        }
    }
}
