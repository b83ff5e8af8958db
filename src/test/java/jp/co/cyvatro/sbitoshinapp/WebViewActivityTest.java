/*
 * Starts WebViewActivity with its extras and inspects its WebView through ShadowPostingWebView,
 * which records the last loaded URL, the last HTML data and the last POST. The first test covers
 * the three ways a page is loaded: a plain URL, HTML with a base URL, and a login URL whose
 * credentials are moved into a POST body. The second test calls the activity's WebViewClient
 * directly to check the back and forward buttons, the CSS injection, PDF links and closing.
 */
package jp.co.cyvatro.sbitoshinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

import java.util.Collections;
import java.util.Map;

import standin.ShadowPostingWebView;

/** Sub pages in WebViewActivity. */
public class WebViewActivityTest extends AppTestCase {

    /**
     * url or html may be null; viewId names the stylesheet injected after load, and the base URL
     * is the prefix of that stylesheet's address.
     */
    private static WebViewActivity start(String url, String html, String viewId) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), WebViewActivity.class)
                .putExtra("key_for_web_url", url)
                .putExtra("key_for_web_title_main", "ヘルプ")
                .putExtra("key_for_Web_html", html)
                .putExtra("key_for_web_base_url", "https://contents.example/app")
                .putExtra("key_for_web_view_id", viewId);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /**
     * Returns the shadow that Robolectric keeps for the activity's web_view, which the tests read
     * and also use to set canGoBack.
     */
    private static ShadowPostingWebView web(WebViewActivity activity) {
        return Shadow.extract(activity.findViewById(R.id.web_view));
    }

    /**
     * Every field except the URL is fixed (a main-frame GET with a gesture and no headers), so
     * each call differs only in the URL passed.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void urlOrHtmlIsLoadedAndCredentialsArePosted() {
        // When a URL is given it is loaded even though HTML is present too.
        assertEquals("https://contents.example/app/help.html",
                web(start("https://contents.example/app/help.html", "<p>x</p>", "")).getLastLoadedUrl());
        // With a null URL, the HTML goes through loadDataWithBaseURL instead.
        assertEquals("<p>y</p>", web(start(null, "<p>y</p>", "")).getLastLoadDataWithBaseURL().data);

        // user_id and user_password are taken out of the query and posted, while a=1, b=2 and c=3
        // stay on the URL in their order: "user_id=u1&user_password=pw1" becomes the body.
        WebViewActivity login = start("https://bank.example/login?a=1&user_id=u1&b=2&user_password=pw1&c=3", null, "");
        assertEquals("https://bank.example/login?a=1&b=2&c=3", web(login).getLastPostUrl());
        assertEquals("user_id=u1&user_password=pw1", new String(web(login).getLastPostData()));
        WebViewActivity signs = start("https://bank.example/login?user_id=a%2Bb&user_password=p%26w%3D1%25", null, "");
        // Percent-escapes pass into the body unchanged, so %2B, %26, %3D and %25 are neither
        // decoded nor encoded again.
        assertEquals("user_id=a%2Bb&user_password=p%26w%3D1%25", new String(web(signs).getLastPostData()));
        assertEquals("ヘルプ", ((android.widget.TextView) login.findViewById(R.id.web_title)).getText().toString());
    }

    @Test
    public void pageEventsSetTheButtonsInjectTheCssAndHandOutPdfs() {
        WebViewActivity activity = start("https://contents.example/app/help.html", null, "help");
        WebView webView = activity.findViewById(R.id.web_view);
        WebViewClient client = web(activity).getWebViewClient();

        // With canGoBack true and canGoForward never set, the page finishing makes prev visible
        // and next invisible.
        web(activity).setCanGoBack(true);
        client.onPageFinished(webView, "https://contents.example/app/help.html");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.prev).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.next).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertTrue(web(activity).getLastLoadedUrl(), web(activity).getLastLoadedUrl()
                .contains("link.href = 'https://contents.example/app/css-web/help.css';"));

        // The PDF check ignores case and the query string, so "a.PDF?x=1" is handed to an
        // ACTION_VIEW intent and the WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://contents.example/doc/a.PDF?x=1")));
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("https://contents.example/doc/a.PDF?x=1", pdf.getDataString());
        // A non-PDF page returns false, so the WebView goes on and loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://contents.example/app/next.html")));

        activity.findViewById(R.id.web_close_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
