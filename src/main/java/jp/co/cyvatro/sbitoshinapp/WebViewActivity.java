/*
 * Shows a page in a WebView with a title and reload, back, forward and close buttons. start()
 * packs a URL, title, HTML, base URL and view id into the intent; onCreate reads them, sets up the
 * WebView and loads the URL, or the HTML string when no URL is given. A URL carrying both user_id
 * and user_password query parameters is sent as a POST with those two moved into the body. After
 * each page finishes, a viewport meta tag and, when a view id is given, a per-view stylesheet from
 * the base URL are injected through javascript: URLs, while links to PDFs are handed to another
 * app.
 */
package jp.co.cyvatro.sbitoshinapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import io.karte.android.core.usersync.UserSync;

import java.util.Set;

import jp.co.cyvatro.sbitoshinapp.util.AndroidUtil;

public class WebViewActivity extends BaseActivity implements IWebViewSet {
    private static String KEY_FOR_WEB_URL = "key_for_web_url";
    private static String KEY_FOR_WEB_TITLE = "key_for_web_title_main";
    private static String KEY_FOR_WEB_HTML = "key_for_Web_html";
    private static String KEY_FOR_WEB_BASE_URL = "key_for_web_base_url";
    private static String KEY_FOR_WEB_VIEW_ID = "key_for_web_view_id";

    private WebView webView;
    /**
     * Kept from the intent because the stylesheet URL is built from both after every page load.
     */
    private String baseUrl;
    private String viewId;

    public static void start(
            Context context,
            String url,
            String title,
            String html,
            String baseUrl,
            String viewId
    ) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(KEY_FOR_WEB_URL, url);
        intent.putExtra(KEY_FOR_WEB_TITLE, title);
        intent.putExtra(KEY_FOR_WEB_HTML, html);
        intent.putExtra(KEY_FOR_WEB_BASE_URL, baseUrl);
        intent.putExtra(KEY_FOR_WEB_VIEW_ID, viewId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        ((TextView) findViewById(R.id.web_title)).setText(getIntent().getStringExtra(KEY_FOR_WEB_TITLE));
        webView = findViewById(R.id.web_view);
        // Runs after webView is assigned, since it may switch the view to a software layer.
        handleWebViewHardwareAcceleration();
        String defaultUA = webView.getSettings().getUserAgentString();
        WebSettings webSettings = webView.getSettings();
        // The custom agent is derived from the WebView's default agent string.
        webSettings.setUserAgentString(AndroidUtil.makeCustomUserAgent(defaultUA));
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        findViewById(R.id.web_reload_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
        final Button prevButton = findViewById(R.id.prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goBack();
            }
        });
        final Button nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goForward();
            }
        });
        findViewById(R.id.web_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The progress bar is shown at each page start and hidden again on finish or on
                // error.
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

                // The user sync script is applied to the view at the start of every page load.
                UserSync.setUserSyncScript(view);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // INVISIBLE rather than GONE, so the buttons keep their layout space while the
                // history has no entry in that direction.
                prevButton.setVisibility(webView.canGoBack() ? View.VISIBLE : View.INVISIBLE);
                nextButton.setVisibility(webView.canGoForward() ? View.VISIBLE : View.INVISIBLE);
                evaluateInsertCssJavaScript();
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String path = uri.getPath();
                // Only the path is checked, lower-cased: "/docs/A.PDF" matches, but a ".pdf"
                // inside the query string does not.
                if (path != null && path.toLowerCase().endsWith(".pdf")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    // Returning true stops the WebView from loading the PDF itself.
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // フォームの再送信を確認なしで行う
                resend.sendToTarget();
            }
        });

        Intent intent = getIntent();
        String url = intent.getStringExtra(KEY_FOR_WEB_URL);
        String html = intent.getStringExtra(KEY_FOR_WEB_HTML);
        baseUrl = intent.getStringExtra(KEY_FOR_WEB_BASE_URL);
        viewId = intent.getStringExtra(KEY_FOR_WEB_VIEW_ID);
        // A URL takes precedence over HTML; with neither extra set, nothing is loaded.
        if (url != null) {
            // Both substrings must be present; a URL with only one of them is loaded with a plain
            // GET.
            if (url.contains("user_id=") && url.contains("user_password=")) {
                webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                postRequest(url);
            } else {
                webView.loadUrl(url);
            }
        } else if (html != null) {
            // Null base URL, MIME type and encoding let the WebView use its defaults for the HTML
            // string.
            webView.loadDataWithBaseURL(null, html, null, null, null);
        }
    }

    private void postRequest(String originalUrl) {
        // user_id と user_password をクエリから外し、POSTデータとして送信する
        StringBuffer postData = new StringBuffer();
        Uri uri = Uri.parse(originalUrl);
        String userId = uri.getQueryParameter("user_id");
        String userPassword = uri.getQueryParameter("user_password");
        postData.append("user_id=")
                .append(Uri.encode(userId))
                .append("&user_password=")
                .append(Uri.encode(userPassword));

        Uri postUri = removeUriParameter(uri, "user_id");
        postUri = removeUriParameter(postUri, "user_password");
        String targetUrl = postUri.toString();

        webView.postUrl(targetUrl, postData.toString().getBytes());
    }

    /**
     * Rebuilds the query without the given key, re-adding the other keys in their original order
     * with getQueryParameter, which returns the first value of a repeated key.
     */
    private Uri removeUriParameter(Uri uri, String key) {
        final Set<String> params = uri.getQueryParameterNames();
        final Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String queryKey : params) {
            if (!queryKey.equals(key)) {
                String queryValue = uri.getQueryParameter(queryKey);
                builder.appendQueryParameter(queryKey, queryValue);
            }
        }
        return builder.build();
    }

    private void evaluateInsertCssJavaScript() {
        // Fixes the page scale at 1.0 and ties its width to the device width.
        String viewportMeta = "var meta = document.createElement('meta'); meta.name = 'viewport'; meta.content = 'width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0'; document.getElementsByTagName('head')[0].appendChild(meta);";
        evaluateJS(viewportMeta, null);
        if (!viewId.isEmpty()) {
            String cssUrl = baseUrl + "/css-web/" + viewId + ".css";
            String style = " var link = document.createElement('link'); link.type = 'text/css'; link.rel = 'stylesheet'; link.media = 'all'; link.href = '" + cssUrl + "'; document.getElementsByTagName('head')[0].appendChild(link);";
            evaluateJS(style, null);
        }
    }

    private void evaluateJS(String javascript, ValueCallback<String> resultCallback) {
        // The script runs by loading a javascript: URL in the current page, so no result value
        // comes back.
        webView.loadUrl("javascript:" + javascript);
    }

    @Override
    public void handleWebViewHardwareAcceleration() {
        // Switches the WebView to a software layer only when AndroidUtil says this device needs
        // hardware acceleration disabled.
        if (AndroidUtil.needsDisabledHardwareAcceleration()) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
