/*
 * Performs one HTTP call when run: a subclass supplies the path, verb and optional form body, and
 * gets the outcome through onResponse or onError. run sends the request with a bearer header and
 * reads the whole reply as text. A 200 reply goes to onResponse; other statuses and I/O failures
 * go to onError. Logging depends on the flag passed in.
 */
package com.renlazo.push.api

import com.renlazo.push.util.BitsPushLogUtil
import java.io.ByteArrayInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset

abstract class ApiRunnable(
    private val bitsPushUrl: String,
    private val bearerToken: String,
    private val isLoggingEnabled: Boolean
) : Runnable {

    override fun run() {
        var conn: HttpURLConnection? = null
        var ostr: DataOutputStream? = null
        var istr: InputStreamReader? = null
        try {
            // The URL is plain concatenation, so a base of "x/" with path "devices" gives
            // "x/devices"; no slash is added.
            val url = URL(bitsPushUrl + apiPath())
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = method()
            // The token is URL-encoded before it goes into the header, so characters such as "+"
            // or "/" reach the server percent-escaped.
            conn.setRequestProperty("Authorization", "Bearer ${URLEncoder.encode(bearerToken, CHAR_SET)}")

            val requestData = requestBody()
            // A null body opens no output stream and sets no content headers.
            if (requestData != null) {
                conn.doOutput = true
                val requestBytes = requestData.toByteArray(Charset.forName(CHAR_SET))
                val requestSize = requestBytes.size
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.setRequestProperty("Content-Length", Integer.toString(requestSize))

                ostr = DataOutputStream(conn.outputStream)
                ostr.writeBytes(requestData)

                BitsPushLogUtil.appLog(isLoggingEnabled, "${this.javaClass.simpleName} ${conn.url}${String.format(" BITS-PUSH: API Request : %s", requestData)}")
            }
            // Only 200 counts as success; a 201 or 204 takes the error branch.
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val responseData = StringBuilder()
                istr = InputStreamReader(conn.inputStream, CHAR_SET)
                // Reads one character at a time until read returns -1 at end of stream.
                var ch: Int = istr.read()
                while (ch != -1) {
                    responseData.append(ch.toChar())
                    ch = istr.read()
                }
                BitsPushLogUtil.appLog(isLoggingEnabled, "${this.javaClass.simpleName}_${String.format("BITS-PUSH: API Call Succeeded. Response: %s", responseData.toString())}")
                onResponse(responseData.toString())
            } else {
                val errorData = StringBuilder()
                // A reply without a body has no error stream; it reads as empty.
                istr = InputStreamReader(conn.errorStream ?: ByteArrayInputStream(ByteArray(0)), CHAR_SET)
                var ch: Int = istr.read()
                while (ch != -1) {
                    errorData.append(ch.toChar())
                    ch = istr.read()
                }
                BitsPushLogUtil.appLog(isLoggingEnabled, "${this.javaClass.simpleName}_${String.format("BITS-PUSH: API Error Occurred. Code: %d, Response: %s", conn.responseCode, errorData.toString())}")

                // 406 is the only status reported with true; every other status passes false.
                if (conn.responseCode == 406) {
                    onError(true)
                } else
                    onError(false)
            }

        } catch (e: IOException) {
            // This logs apiPath rather than conn.url, because the failure may come before a
            // connection exists.
            BitsPushLogUtil.appLog(isLoggingEnabled, "${this.javaClass.simpleName} ${apiPath()}${String.format(" BITS-PUSH: API Error. IOException: %s", e.toString())}")
            onError(false)
        } finally {
            // Each close has its own try, so a failed reader close still lets the writer close and
            // the connection disconnect.
            try {
                istr?.close()
            } catch (e: IOException) {
                // ignore
            }
            try {
                ostr?.close()
            } catch (e: IOException) {
                // ignore
            }
            conn?.disconnect()
        }
    }


    protected abstract fun apiPath(): String

    protected abstract fun method(): String

    /**
     * Receives true only for a 406 reply and false for any other failure.
     */
    protected abstract fun onError(isNotAcceptable: Boolean?)

    protected abstract fun onResponse(response: String?)

    /**
     * Returning null sends no body; a non-null value is sent as form-urlencoded data.
     */
    protected abstract fun requestBody(): String?

    companion object {
        // Used for the token in the header, the body bytes and decoding the reply.
        const val CHAR_SET = "UTF-8"
    }
}
