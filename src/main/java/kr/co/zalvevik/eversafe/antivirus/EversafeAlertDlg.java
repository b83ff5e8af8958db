/*
 * Holds one context-bound instance that opens the dashboard activity for an event, passing the
 * event's collection name as "type" and its name as "message", and keeps a static device-loss
 * flag.
 */
package kr.co.zalvevik.eversafe.antivirus;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public final class EversafeAlertDlg {
    public Context context;
    private static EversafeAlertDlg eversafeAlertDlg;
    /**
     * Stays 0 until setLossDevice sets it to 1; nothing in this class sets it back.
     */
    public static int isLossDevice =0;
    public static void create(Context con) {
        // Only the first call stores a context; later calls keep the existing instance.
        if(eversafeAlertDlg==null) {
            eversafeAlertDlg = new EversafeAlertDlg(con);
        }
    }
    EversafeAlertDlg(Context con) {
        context = con;
    }
    public void showDlg(JSONObject eventJson) {
        try {
            Intent i = new Intent(context, EversafeDashboardActivity.class);
            // Both keys must exist in eventJson; if either is missing, getString throws, the
            // exception is swallowed and nothing opens.
            i.putExtra("type", eventJson.getString("collection_name"));
            i.putExtra("message",eventJson.getString("name"));
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(i);
        } catch (Exception e) {
        }
    }
    public static EversafeAlertDlg getInstance() {
        return eversafeAlertDlg;
    }
    public static int getLossDevice() {
        return isLossDevice;
    }
    public static void setLossDevice() {
        isLossDevice =1;
    }
}
