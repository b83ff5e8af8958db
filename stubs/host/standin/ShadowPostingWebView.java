/*
 * Robolectric's WebView stand-in (ShadowWebView; the renderer is not rebuilt) does not take
 * postUrl. This one keeps the last post as the renderer would receive it, for the tests and the
 * start. Registered in robolectric.properties.
 */
package standin;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {
    private String lastPostUrl;
    private byte[] lastPostData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        lastPostUrl = url;
        lastPostData = postData;
    }

    public String getLastPostUrl() {
        return lastPostUrl;
    }

    public byte[] getLastPostData() {
        return lastPostData;
    }
}
