package jp.co.cyvatro.sbitoshinapp.util;

import java.util.Map;

import io.karte.android.tracking.Tracker;

/**
 * KARTEへのイベント送信
 */
public class TrackerUtil {

    /**
     * Hands the event to the KARTE tracker; values may be null.
     */
    public static void track(String eventName, Map<String, Object> values) {
        Tracker.track(eventName, values);
    }
}
