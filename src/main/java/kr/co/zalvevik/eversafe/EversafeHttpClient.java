/*
 * Sends one POST or PUT request per call and keeps the response code, message, headers, length and
 * body on the instance for the getters to read afterwards. execute runs its steps in a fixed
 * order: reset the state, open the connection, apply the method, timeouts and queued headers,
 * connect, write the body, read the response meta data, then copy the body into an in-memory
 * buffer. A failure at any step is not thrown; its EversafeNetworkException error code is stored
 * and returned in place of the HTTP status. When a context has been set, the start, end or failure
 * of each request is sent as a broadcast named after the application package.
 */
package kr.co.zalvevik.eversafe;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import kr.co.zalvevik.eversafe.exceptions.EversafeNetworkException;

/**
 * HTTP 전송 처리
 *
 */
public class EversafeHttpClient {
    static final String NETWORK_NOT_AVAILABLE = "Network Not Available";
    private static final String TAG = EversafeHttpClient.class.getSimpleName();

    /**
     * Shared by every instance and set through setContext; while it is null, none of the three
     * broadcast methods sends anything.
     */
    private static Context applicationContext = null;

    /**
     * Both timeouts are in milliseconds and are applied to each new connection, so the setters
     * affect only later requests.
     */
    private int connectTimeout = 5000;
    private int readTimeout = 10000;
    private SSLSocketFactory sslSocketFactory;
    /**
     * Headers queued by setRequestProperty; execute copies them onto the connection and clears
     * them in its finally block, so each queued header applies to the next request only, whether
     * or not that request succeeds.
     */
    private final HashMap<String, String> requestHeaders = new HashMap<>();

    /**
     * The per-request state below is reset by init at the start of every execute and is read by
     * the getters after it returns.
     */
    private HttpURLConnection conn = null;
    private int responseCode = 0;
    private String responseMessage = null;
    private int contentLength = 0;
    private ByteArrayOutputStream content = null;
    private Map<String, List<String>> responseHeaders = null;

    enum Method {
        GET, POST, PUT, DELETE
    }

    private void init() throws EversafeNetworkException {
        responseCode = 0;
        responseMessage = null;
        contentLength = 0;
        // A fresh buffer for every request, so getContent returns only the body of the latest
        // call.
        content = new ByteArrayOutputStream();
        responseHeaders = null;
    }

    /**
     * Disconnect errors are ignored, and conn is not cleared, so a later call disconnects the same
     * connection again.
     */
    public final void close() {
        try {
            if(conn != null)
                conn.disconnect();
        } catch(Exception e) {

        }
    }

    /**
     * Set a request header
     * @param field
     * @param newValue
     */
    public final void setRequestProperty(String field, String newValue) {
        // The map keeps one value per field, so setting the same field twice before a request
        // keeps only the later value.
        requestHeaders.put(field, newValue);
    }

    private void broadcastRequestStart() {
        if (applicationContext != null) {
            // The same action name is used for start, end and exception, told apart by the "type"
            // extra; the hash code identifies the client instance, not one request.
            String intentName = applicationContext.getPackageName() + "/EversafeHttpClientLog";
            Intent intent = new Intent(intentName);
            intent.putExtra("type", "start");
            if(conn != null) {
                intent.putExtra("path", conn.getURL().getPath());
                intent.putExtra("method", conn.getRequestMethod());
            }
            intent.putExtra("hashCode", hashCode());
            applicationContext.sendBroadcast(intent);
        }
    }

    private void broadcastRequestEnd() {
        if (applicationContext != null) {
            String intentName = applicationContext.getPackageName() + "/EversafeHttpClientLog";
            Intent intent = new Intent(intentName);
            intent.putExtra("type", "end");
            if(conn != null) {
                intent.putExtra("path", conn.getURL().getPath());
                intent.putExtra("method", conn.getRequestMethod());
            }
            intent.putExtra("hashCode", hashCode());
            // If reading the status throws, the broadcast is still sent, just without the response
            // code or message.
            try {
                intent.putExtra("responseCode", conn.getResponseCode());
                intent.putExtra("responseMessage", conn.getResponseMessage());
            } catch(Exception e) {

            }
            applicationContext.sendBroadcast(intent);
        }
    }

    private void broadcastRequestException(Exception e) {
        if (applicationContext != null) {
            String intentName = applicationContext.getPackageName() + "/EversafeHttpClientLog";
            Intent intent = new Intent(intentName);
            intent.putExtra("type", "exception");
            if(conn != null) {
                intent.putExtra("path", conn.getURL().getPath());
                intent.putExtra("method", conn.getRequestMethod());
            }
            intent.putExtra("hashCode", hashCode());
            intent.putExtra("exception", e.getClass().getSimpleName());
            // Unlike the end broadcast, this reads the stored fields, which execute has already
            // set to the error code and message before calling here.
            intent.putExtra("responseCode", responseCode);
            intent.putExtra("responseMessage", responseMessage);
            applicationContext.sendBroadcast(intent);
        }
    }

    private void setEversafeConnectionMetaData(final String method, int length) throws EversafeNetworkException {
        try {
            // Rejects any name outside the four enum values with IllegalArgumentException, which
            // becomes error code 10; a lower-case name passes this check but then fails in
            // setRequestMethod with a ProtocolException, also code 10.
            Method httpMethod = Method.valueOf(method.toUpperCase());
            conn.setUseCaches(false);
            // Redirects are not followed, so a 3xx status is returned to the caller as it is.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(method);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            // Asks for an uncompressed body, so the bytes copied into content are the bytes the
            // server sent.
            conn.setRequestProperty("Accept-Encoding", "identity");

            // Queued headers are applied after the default above, so a queued Accept-Encoding
            // replaces it.
            Set<String> keys = requestHeaders.keySet();
            Iterator<String> keyIt = keys.iterator();
            String key;
            while (keyIt.hasNext()) {
                key = keyIt.next();
                conn.setRequestProperty(key, requestHeaders.get(key));
            }

            switch (httpMethod) {
                case POST:
                case PUT:
                    // POST and PUT promise exactly length bytes, and execute passes value.length,
                    // so write must send the whole array; the case falls through to default, which
                    // only breaks.
                    conn.setFixedLengthStreamingMode(length);
                    conn.setDoOutput(true);
                default:
                    break;
            }
            broadcastRequestStart();
        } catch (NullPointerException | IllegalArgumentException | ProtocolException e) {
            throw new EversafeNetworkException("Http Method Error : " + method, e, 10);
        }
    }

    private void connect() throws EversafeNetworkException {
        try{
            conn.connect();
        } catch (IOException e) {
            throw new EversafeNetworkException("Http Connect Error ", e, 20);
        }
    }

    /**
     * getResponseCode waits for the server's reply; contentLength may be -1 here when the length
     * is unknown, and receiveResponseData then replaces it with the count of bytes read.
     */
    public void setResponseMetaData() throws EversafeNetworkException {
        try {
            responseCode = conn.getResponseCode();
            responseMessage = conn.getResponseMessage();
            contentLength = conn.getContentLength();
            responseHeaders = conn.getHeaderFields();
        } catch (IOException e) {
            throw new EversafeNetworkException("Response Meta data Error ", e, 40);
        }
    }

    /**
     * The stream is closed in finally whether the write succeeds or not; any failure here becomes
     * error code 30.
     */
    private void write(byte[] body) throws EversafeNetworkException {
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(conn.getOutputStream());
            dos.write(body, 0, body.length);
            dos.flush();
        } catch (NullPointerException | IOException e) {
            throw new EversafeNetworkException("Send Body Data Error ", e, 30);
        }finally {
            close(dos);
        }
    }

    /**
     * Fills the given stream with the response body; on any failure the rest of the stream is
     * drained on another thread before error code 50 is raised.
     */
    private void receiveResponseData(OutputStream body) throws EversafeNetworkException {
        InputStream in = null;
        try {
            // A 2xx reads the normal stream. Every other code reads the error stream, which may be
            // null, and consume then reads nothing.
            if(responseCode >= 200 && responseCode < 300){
                in = conn.getInputStream();
            } else {
                in = conn.getErrorStream();
            }
            // With a known length the whole stream is copied. With -1 the body, chunked or ended by
            // the connection's close, is read to its end, and its byte count replaces
            // contentLength.
            int length = conn.getContentLength();
            if (length != -1) {
                consume(in, body);
            } else {
                contentLength = new ChunkedStreamReader(in).readFully(body);
            }
        } catch (Exception e) {
            // The drain takes over conn and sets it to null, so close() in execute's finally does
            // not disconnect while the thread is still reading.
            consumeQuietlyInBackground(in);
            throw new EversafeNetworkException("Received Body Data Error", e, 50);
        }
    }


    /**
     * Returns the HTTP status on success, or the error code of the step that failed; for example,
     * a refused connection returns 20 and a failed body write returns 30.
     */
    private final int execute(String method, String requestUrl, byte[] value) {

        try {
            // Runs before anything that can fail, so a failed call never leaves the previous
            // call's code or body behind.
            init();

            URL url = new URL(requestUrl);
            conn = (HttpURLConnection) url.openConnection();
            // The custom socket factory is used only for https URLs and only when one has been
            // set.
            if ((conn instanceof HttpsURLConnection) && sslSocketFactory != null)
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);

            // A null body fails here on value.length, which the generic catch turns into code 90.
            setEversafeConnectionMetaData(method, value.length);
            connect();
            write(value);
            setResponseMetaData();
            receiveResponseData(content);

            broadcastRequestEnd();
        } catch (EversafeNetworkException e) {
            responseCode = e.getErrorCode();
            responseMessage = e.getMessage();
            broadcastRequestException(e);
        } catch(Exception e){
            // Other failures, such as a malformed URL or a non-HTTP URL whose connection cannot be
            // cast, end here with code 90; the broadcast names the original exception class.
            EversafeNetworkException networkException = new EversafeNetworkException("Not Expect Error  ", e, 90);
            responseCode = networkException.getErrorCode();
            responseMessage = networkException.getMessage();
            broadcastRequestException(e);
        } finally {
            requestHeaders.clear();
            close();
        }

        return responseCode;
    }

    public final int executePost(String requestUrl, byte[] value) {
        return execute("POST", requestUrl, value);
    }

    public final int executePut(String requestUrl, byte[] value) {
        return execute("PUT", requestUrl, value);
    }

    /**
     * Before any execute, content is null and the caught exception makes this return null.
     */
    public final byte[] getContent() {
        byte[] result = null;
        try {
            result = content.toByteArray();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public final String getResponseProperty(String field) {
        String result = null;
        try {
            // Returns the first value of the header; a missing header, or no response yet, yields
            // null through the caught exception.
            result = responseHeaders.get(field).get(0);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Copies in 4096-byte chunks until end of stream; a null output discards the data, and a null
     * input does nothing.
     */
    private final void consume(InputStream is, OutputStream out) throws Exception{
        if (is != null) {
            final byte[] buffer = new byte[4096];
            int count;
            for (;;) {
                count = is.read(buffer);
                if (count == -1)
                    break;
                if (out != null)
                    out.write(buffer, 0, count);
            }
            try {
                is.close();
            } catch (Exception e) {
            }
        }
    }

    private final void consumeQuietlyInBackground(final InputStream is) {
        if (is != null) {
            final HttpURLConnection connection = conn;
            conn = null;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        if (is != null) {
                            // A read timeout of zero lets the drain wait without limit, so it is
                            // not cut short by the client's readTimeout.
                            connection.setReadTimeout(0);
                            final byte[] buffer = new byte[4096];
                            while (is.read(buffer) != -1) {
                                // intentionally blank
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        try {
                            is.close();
                        } catch (Exception e) {
                        }
                        try {
                            connection.disconnect();
                        } catch (Exception ex) {
                        }
                    }
                }
            }).start();
        }
    }

    static void close(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }
    /**
     * Static, so it enables broadcasts for every instance, including ones already created.
     */
    public static final void setContext(Context context) {
        applicationContext = context;
    }

    /**
     * getter
     */
    public final int getContentLength() { return contentLength;}

    public final int getResponseCode() {
        return responseCode;
    }

    public final String getResponseMessage() { return responseMessage; }

    public final void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public final void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Ignored for plain http URLs; see execute.
     */
    public final void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }
}
