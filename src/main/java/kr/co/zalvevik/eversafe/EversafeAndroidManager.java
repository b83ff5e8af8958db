/*
 * Tracks whether the device is plugged into USB, using the sticky ACTION_BATTERY_CHANGED
 * broadcast. registerReceiver installs a receiver that keeps a cached flag current, and
 * isUsbConnected() returns that flag. The Context overload instead reads the latest sticky
 * broadcast directly, with no receiver needed.
 */
package kr.co.zalvevik.eversafe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class EversafeAndroidManager {

    private Context context = null;
    /**
     * False until the first battery broadcast arrives after registration.
     */
    private boolean usbConnected = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    // EXTRA_PLUGGED is a bit mask of power sources; only the USB bit is tested, so
                    // USB plus another source still counts as connected.
                    usbConnected = (plugged & BatteryManager.BATTERY_PLUGGED_USB) == BatteryManager.BATTERY_PLUGGED_USB;
                }
            } catch (Exception e) {}
        }
    };

    public final void registerReceiver(Context context) {
        try {
            // Registers only once; later calls, including after unregisterReceiver, which leaves
            // context set, do nothing.
            if (null == this.context) {
                this.context = context;
                this.context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
        } catch (Exception e) {
            // Nothing
        }
    }

    public final void unregisterReceiver() {
        try {
            if (null != context) {
                context.unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            // Nothing
        }
    }

    public final boolean isUsbConnected(Context context) {
        // A null receiver makes registerReceiver just return the current sticky intent without
        // registering anything.
        Intent futureIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int plugged = futureIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        return (plugged & BatteryManager.BATTERY_PLUGGED_USB) == BatteryManager.BATTERY_PLUGGED_USB;
    }

    public final boolean isUsbConnected() {
        return usbConnected;
    }

}
