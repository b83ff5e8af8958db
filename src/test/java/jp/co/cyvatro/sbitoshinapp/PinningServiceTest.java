/*
 * Checks PinningService by adding its pins to an OkHttp builder and making real calls: a request
 * to the pinned host must fail with SSLPeerUnverifiedException, while a host without pins answers
 * 200.
 */
package jp.co.cyvatro.sbitoshinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import javax.net.ssl.SSLPeerUnverifiedException;

import jp.co.cyvatro.sbitoshinapp.service.PinningService;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The main page's SSL pinning, which the main screen's load rests on. */
public class PinningServiceTest extends AppTestCase {

    /**
     * Pins go onto the builder before build, because a built OkHttpClient cannot be changed; each
     * caller closes the returned Response in try-with-resources.
     */
    private static Response get(String url) throws Exception {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        new PinningService().addPinning(builder);
        return builder.build().newCall(new Request.Builder().url(url).build()).execute();
    }

    @Test
    public void pinnedHostRefusesOtherCertificatesAndOthersAreNotPinned() throws Exception {
        try (Response response = get("https://pinned.example/app")) {
            fail("accepted " + response);
        } catch (SSLPeerUnverifiedException expected) {
            // the stand-in's certificate is not one of the pinned ones
        }
        try (Response response = get("https://contents.example/app")) {
            assertEquals(200, response.code());
        }
    }
}
