/*
 * Java side of the native "eversafe" library, which the constructor loads; most operations are
 * native methods. freeze asks native code to decrypt and load the basic module, then creates the
 * antivirus manager and alert dialog. findBasicFile decrypts a bundled asset into a hidden cache
 * file and returns its path, and loadSO loads such a file and deletes it. option routes incoming
 * messages either to the alert dialog or to the antivirus manager. The public fields hold
 * connection settings, JNI class paths and shared key/value data.
 */
package kr.co.zalvevik.eversafe;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocketFactory;

import kr.co.zalvevik.eversafe.antivirus.AntivirusManager;
import kr.co.zalvevik.eversafe.antivirus.EversafeAlertDlg;
import kr.co.zalvevik.eversafe.log.EversafeLog;

import org.json.JSONObject;

public final class Eversafe {
    private static final String TAG = Eversafe.class.getSimpleName();
    public final String sdkVersion = "3.10.18";
    public int port;
    public String organizationId;
    public String applicationId;
    public String baseUrl;
    public String serverAddress;
    public String serverScheme;
    public SSLSocketFactory sslSocketFactory;
    /**
     * Both timeouts are in milliseconds: 5000 to connect and 10000 to read.
     */
    public int connectTimeout = 5 * 1000;  // 5seconds
    public int readTimeout = 10 * 1000;  // 10seconds
    public int isLaunchMode = 0; // 0 is false, 1 is true
    public int isLocalMode = 0; // 0 is false, 1 is true
    public int isForceBasicMode = 0; // 0 is false, 1 is true
    /**
     * Class names in JNI internal form, with slashes in place of dots.
     */
    public final String eversafeAndroidManagerClassPath = "kr/co/zalvevik/eversafe/EversafeAndroidManager";
    public final String eversafeHttpClientClassPath = "kr/co/zalvevik/eversafe/EversafeHttpClient";
    public final String eversafeCheckValidLibraryClassPath = "kr/co/zalvevik/eversafe/EversafeCheckValidLibrary";
    public final String eversafeEmulateDetectorClassPath = "kr/co/zalvevik/eversafe/EversafeEmulateDetector";
    public final String eversafeModuleLoaderClassPath = "kr/co/zalvevik/eversafe/EversafeModuleLoader";
    /**
     * JNI method descriptor for a no-argument method returning the nested NetworkInfo class,
     * written with '$'.
     */
    public final String eversafeNetworkCallbackNetworkInfoSignature = "()Lkr/co/zalvevik/eversafe/EversafeNetworkCallback$NetworkInfo;";
    public Object eversafeNetworkCallback;
    public Object isolatedServiceBinder;
    /**
     * ConcurrentHashMap rejects null keys and values, so setSharedData throws NullPointerException
     * on either.
     */
    public ConcurrentHashMap<String, String> SharedDataHashMap = new ConcurrentHashMap<>();

    /**
     * Deletes the file once the load has been tried, whether it loaded or not; a loaded library
     * stays in memory. System.load signals failure with UnsatisfiedLinkError, an Error.
     */
    public final void loadSO(String soPath) {
        try {
            System.load(soPath); /** load module **/
        }
        catch (Exception | UnsatisfiedLinkError e) {
            return;
        }
        finally {
            /** delete decrypted module **/
            (new File(soPath)).delete();
        }
    }

    protected final boolean freeze(Context context) {
        try {
            EversafeLog.i(TAG, "freeze");
            // Only this native result decides the return value; the antivirus manager and dialog
            // are created even when it is false.
            boolean isDecryptSuccess = decryptAndLoadBasicModule(context);
            EversafeLog.d(TAG, "decryptAndLoadBasicModule result: " + isDecryptSuccess);
            AntivirusManager.create(context, sdkVersion);
            EversafeAlertDlg.create(context);

            return isDecryptSuccess;
        } catch (Exception e) {
            // A null message falls back to android.util.Log with a fixed text instead of
            // EversafeLog.
            if(e.getMessage() != null) {
                EversafeLog.e(TAG, e.getMessage());
            } else {
                Log.e(TAG, "decryptAndLoadBasicModule");
            }
            // Any exception, including one from the two create calls, makes freeze report failure.
            return false;
        }
    }

    private native boolean decryptAndLoadBasicModule(Object object);

    /**
     * For a name F, reads asset eversafe/F, decrypts it to cacheDir/.F (a dot-prefixed name) and
     * returns that path. Any failure yields null, and the stream is closed either way.
     */
    final String findBasicFile(String fileName , Context context) {
        InputStream input = null;
        try {
            File cacheDir = context.getCacheDir();
            File decryptedFile = new File(cacheDir + "/" + "." + fileName);
            String name = "eversafe" + "/" + fileName;
            input = context.getAssets().open(name);
            Crypto.decryptAES(input, decryptedFile);
            return decryptedFile.getAbsolutePath();
        }
        catch(Exception e) {
            return null;
        }
        finally {
            try {
                if (null != input) {
                    input.close();
                }
            } catch (Exception e) {
                // Nothing
            }
        }

    }
    /**
     * Implemented in the native library; if loading it failed in the constructor, these calls
     * throw UnsatisfiedLinkError.
     */
    public final native void launch(Context context);
    public final native void register(Context context, Handler handler);
    public final native void relaunch(Context context);
    public final native void unregister(int how);
    public final native int diagnosis();
    public final native byte[] encrypt(String cryptoContext, byte[] plain);
    public final native byte[] decrypt(String cryptoContext, byte[] cipher);
    public final native String getEmergencyKey();
    public final native void setWakeupTryCount(int count);

    /**
     * A String is parsed as JSON; a JSONObject is used as is. collection_name "loss" or "osThreat"
     * goes to the alert dialog. Other JSON goes to the antivirus manager as the original object,
     * not the parsed one; non-JSON objects go there directly.
     */
    protected final void option(Object obj) {
        try {
            if (obj instanceof String || obj instanceof JSONObject) {
                JSONObject jsonObject;

                if (obj instanceof String) {
                    jsonObject = new JSONObject((String) obj);
                } else {
                    jsonObject = (JSONObject) obj;
                }

                // A missing collection_name or an unparsable string throws JSONException, which
                // the empty catch swallows, so the message is dropped.
                if (jsonObject.getString("collection_name").equals("loss") ||
                    jsonObject.getString("collection_name").equals("osThreat")) {
                    EversafeAlertDlg.getInstance().showDlg(jsonObject);
                } else {
                    AntivirusManager.getInstance().handleMessage(obj);
                }
            } else {
                AntivirusManager.getInstance().handleMessage(obj);
            }
        } catch (Exception e) {
            // Nothing
        }
    }

    protected final void setIsolatedServiceBinder(Object obj) {
        isolatedServiceBinder = obj;
    }

    protected final void setSharedData(String key, String value) {
        SharedDataHashMap.put(key,value);
    }

    protected final String getSharedData(String key) {
        return SharedDataHashMap.get(key);
    }

    /**
     * A load failure is only logged; the object is still built and native calls fail later.
     */
    Eversafe() {
        try {
            System.loadLibrary("eversafe");
        } catch (Exception | UnsatisfiedLinkError e) {
            if(e.getMessage() != null) {
                EversafeLog.e(TAG, e.getMessage());
            } else {
                EversafeLog.e(TAG, "loadLibrary");
            }
        }
    }

}
