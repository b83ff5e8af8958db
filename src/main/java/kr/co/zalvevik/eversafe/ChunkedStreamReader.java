package kr.co.zalvevik.eversafe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a response body sent without a length: with "Transfer-Encoding: chunked", or ended by the
 * connection's close. HttpURLConnection has already removed any chunk framing, so this only copies
 * the stream to its end and counts the bytes.
 */
final class ChunkedStreamReader {
    private final InputStream in;

    ChunkedStreamReader(InputStream in) {
        this.in = in;
    }

    /**
     * Copies the whole stream to out and closes the stream. A null stream reads as empty.
     *
     * @return the number of bytes copied
     */
    int readFully(OutputStream out) throws IOException {
        if (in == null) {
            return 0;
        }
        final byte[] buffer = new byte[4096];
        int total = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            total += count;
        }
        in.close();
        return total;
    }
}
