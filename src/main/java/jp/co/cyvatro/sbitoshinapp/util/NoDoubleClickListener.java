package jp.co.cyvatro.sbitoshinapp.util;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that drops a second click within MIN_CLICK_INTERVAL of the last one taken.
 */
public abstract class NoDoubleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 1000L;
    private long lastClickTime = -MIN_CLICK_INTERVAL;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= MIN_CLICK_INTERVAL) {
            lastClickTime = now;
            noDoubleClick(v);
        }
    }

    public abstract void noDoubleClick(View v);
}
