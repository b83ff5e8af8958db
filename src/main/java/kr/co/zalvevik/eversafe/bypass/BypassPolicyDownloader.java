/*
 * Fetches the bypass policy on a caller-supplied executor, stores the response body as a UTF-8
 * string under one preferences key, and reports the outcome through a callback. execute hands
 * download to the executor. download opens the connection, applies the optional socket factory and
 * the timeouts, then either saves the body on status 200 or deletes the stored policy on any other
 * status or on an exception. The callback runs on the executor's thread, or on the caller's thread
 * when the executor refuses the task.
 */
package kr.co.zalvevik.eversafe.bypass;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import kr.co.zalvevik.eversafe.log.EversafeLog;

/**
 * Downloads the bypass policy from the SDK's server and keeps it in the app's preferences for
 * BypassChecker. Anything but a 200 answer removes a kept policy, so a refusal means no bypass.
 */
public final class BypassPolicyDownloader {
    private static final String TAG = BypassPolicyDownloader.class.getSimpleName();

    /**
     * These are package-private so BypassChecker reads the same file and key written here;
     * renaming one without the other loses the policy.
     */
    static final String PREFERENCES_NAME = "eversafe_bypass_policy";
    static final String POLICY_KEY = "policy";

    public interface BypassPolicyDownloaderResponse {
        /**
         * Runs on the executor's thread once the download has ended.
         *
         * @param result true when a policy was downloaded and kept
         */
        void processFinish(Boolean result);
    }

    private final Context context;
    private final String serverUrl;
    private final SSLSocketFactory sslSocketFactory;
    /**
     * The timeout is in milliseconds and is used for both connecting and reading; zero makes
     * HttpURLConnection wait without limit.
     */
    private final int timeout;
    private final BypassPolicyDownloaderResponse response;
    private final ExecutorService executor;

    public BypassPolicyDownloader(Context context, String serverUrl, SSLSocketFactory sslSocketFactory,
                                  int timeout, BypassPolicyDownloaderResponse response, ExecutorService executor) {
        this.context = context;
        this.serverUrl = serverUrl;
        this.sslSocketFactory = sslSocketFactory;
        this.timeout = timeout;
        this.response = response;
        this.executor = executor;
    }

    /**
     * Downloads on the executor, then reports the result to the response.
     */
    public void execute() {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    response.processFinish(download());
                }
            });
        } catch (RejectedExecutionException e) {
            EversafeLog.w(e, TAG, "executor shut down");
            // A refused task still reports false, here on the calling thread, so the caller is not
            // left without an answer.
            response.processFinish(false);
        }
    }

    private boolean download() {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(serverUrl).openConnection();
            // Only https connections take the pinning socket factory; with a null factory, or with
            // plain http, the platform default applies.
            if ((conn instanceof HttpsURLConnection) && sslSocketFactory != null) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
            }
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            // Turning caching off makes each call ask the server for the current policy instead of
            // reusing a cached copy.
            conn.setUseCaches(false);

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                EversafeLog.d(TAG, "policy refused: " + conn.getResponseCode());
                // With the policy removed, BypassChecker returns false until a later download
                // succeeds.
                preferences.edit().remove(POLICY_KEY).apply();
                return false;
            }

            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                final byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
            }
            // The body is stored as received; whether it is a JSON array is checked only when
            // BypassChecker parses it.
            preferences.edit().putString(POLICY_KEY, new String(body.toByteArray(), StandardCharsets.UTF_8)).apply();
            return true;
        } catch (Exception e) {
            EversafeLog.w(e, TAG, "policy download failed");
            preferences.edit().remove(POLICY_KEY).apply();
            return false;
        } finally {
            if (conn != null) {
                // The finally block runs on every path, including the early return and exceptions,
                // so the connection is always released.
                conn.disconnect();
            }
        }
    }
}
