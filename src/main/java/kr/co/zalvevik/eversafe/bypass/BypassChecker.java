package kr.co.zalvevik.eversafe.bypass;

import android.content.Context;

import org.json.JSONArray;

import kr.co.zalvevik.eversafe.log.EversafeLog;

/**
 * Decides bypass from the policy BypassPolicyDownloader kept: a JSON array of device models. Only a
 * device whose model the policy lists is bypassed; no policy, or one that cannot be read, means no
 * bypass.
 */
public final class BypassChecker {
    private static final String TAG = BypassChecker.class.getSimpleName();

    public boolean BypassCheck(Context context, BypassDeviceInfo deviceInfo) {
        if (context == null || deviceInfo == null || deviceInfo.getDeviceModel() == null) {
            return false;
        }
        final String policy = context.getSharedPreferences(BypassPolicyDownloader.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(BypassPolicyDownloader.POLICY_KEY, null);
        if (policy == null) {
            return false;
        }
        try {
            final JSONArray models = new JSONArray(policy);
            for (int i = 0; i < models.length(); i++) {
                if (deviceInfo.getDeviceModel().equals(models.optString(i, null))) {
                    return true;
                }
            }
        } catch (Exception e) {
            EversafeLog.w(e, TAG, "unreadable bypass policy");
        }
        return false;
    }
}
