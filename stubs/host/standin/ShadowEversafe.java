/*
 * Stand-in for the security SDK's native engine (libeversafe, loaded by
 * kr.co.zalvevik.eversafe.Eversafe), which is the SDK maker's and cannot be had. A Robolectric
 * shadow, registered in robolectric.properties, so every test and the start have it (registration
 * also makes Eversafe's System.loadLibrary a no-op). The engine is not rebuilt; this is only what
 * lets the SDK's Java code run:
 *  - the basic module loads, unless a test says it does not (moduleLoads);
 *  - register, launch and relaunch register the app with the SDK's server as the engine does, a
 *    POST through the SDK's EversafeHttpClient to eversafe.baseUrl. That server is a licence
 *    server and always refuses: the engine reports the session error "#01-401" (NON-REGISTERED),
 *    or "#01-999" when the server cannot be reached or answers anything else; no answer lets the
 *    app in;
 *  - unregister(-1), the destroy, reports the engine terminated;
 *  - no session is ever granted, so encrypt and decrypt answer null.
 */
package standin;

import android.content.Context;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.charset.StandardCharsets;

import kr.co.zalvevik.eversafe.Eversafe;
import kr.co.zalvevik.eversafe.EversafeHttpClient;

@Implements(Eversafe.class)
public class ShadowEversafe {
    private static final int MESSAGE_STATE_TERMINATED = 9;
    private static final int MESSAGE_SESSION_ERROR = 82;
    /** Whether decryptAndLoadBasicModule succeeds; a test may set it false (AppTestCase resets it). */
    public static boolean moduleLoads = true;

    @RealObject
    private Eversafe eversafe;
    private Handler handler;
    private int wakeupTryCount;

    @Implementation
    protected boolean decryptAndLoadBasicModule(Object context) {
        return moduleLoads;
    }

    @Implementation
    protected void register(Context context, Handler handler) {
        this.handler = handler;
        registerWithServer(context);
    }

    @Implementation
    protected void launch(Context context) {
        registerWithServer(context);
    }

    @Implementation
    protected void relaunch(Context context) {
        registerWithServer(context);
    }

    @Implementation
    protected void unregister(int how) {
        if (how == -1 && handler != null) {
            handler.obtainMessage(MESSAGE_STATE_TERMINATED).sendToTarget();
        }
    }

    @Implementation
    protected byte[] encrypt(String cryptoContext, byte[] plain) {
        return null;
    }

    @Implementation
    protected byte[] decrypt(String cryptoContext, byte[] cipher) {
        return null;
    }

    @Implementation
    protected void setWakeupTryCount(int count) {
        wakeupTryCount = count;
    }

    private void registerWithServer(Context context) {
        if (handler == null) {
            return;
        }
        EversafeHttpClient client = new EversafeHttpClient();
        client.setConnectTimeout(eversafe.connectTimeout);
        client.setReadTimeout(eversafe.readTimeout);
        client.setSslSocketFactory(eversafe.sslSocketFactory);
        client.setRequestProperty("Content-Type", "application/json");
        int code = client.executePost(eversafe.baseUrl, registration(context));
        String message = code == 401
                ? "#01-401 NON-REGISTERED: this app is not registered."
                : "#01-999 Registration failed (" + code + ").";
        handler.obtainMessage(MESSAGE_SESSION_ERROR, message).sendToTarget();
    }

    private byte[] registration(Context context) {
        JSONObject body = new JSONObject();
        try {
            body.put("package", context.getPackageName());
            body.put("sdk_version", eversafe.sdkVersion);
            body.put("launch", eversafe.isLaunchMode);
        } catch (JSONException e) {
            // put only fails for non-finite numbers
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }
}
