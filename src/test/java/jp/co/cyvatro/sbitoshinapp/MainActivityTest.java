/*
 * Builds MainActivity with the extras from mainIntent and checks its page load, its JavaScript
 * bridge methods and its back key. Page HTML is fetched from StubServer and given to the WebView
 * through loadDataWithBaseURL, so the loads are compared with files under StubServer.SITE.
 * Maintenance and connection failures end in dialogs, which are awaited with idleUntil because the
 * fetch runs off the main thread. Bridge methods take String[] arguments, and their effects are
 * read from started intents, from the WebView's last loaded javascript: URL and from the log.
 */
package jp.co.cyvatro.sbitoshinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;

import standin.StubServer;

/** The main screen's load, its JavaScript bridge and its back key. */
public class MainActivityTest extends AppTestCase {

    /** MainActivity as SelectActivity opens it with the security SDK off. */
    static MainActivity startMain(String contentsUrl, String mainSite) {
        // This is set before building the activity, so its setup runs without the security SDK.
        SbiToshinApplication.getInstance().isEversafeOn = false;
        return Robolectric.buildActivity(MainActivity.class, mainIntent(contentsUrl, mainSite)).setup().get();
    }

    static ShadowWebView webView(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view));
    }

    private static Dialog awaitDialog() throws InterruptedException {
        // The dialog appears only after the background fetch ends, so the test waits until one is
        // showing.
        idleUntil(() -> latestDialog() != null && latestDialog().isShowing());
        return latestDialog();
    }

    @Test
    public void pageIsLoadedWithTheMainSiteBaseUrl() throws Exception {
        MainActivity activity = startMain("https://contents.example/app", "site01");

        idleUntil(() -> webView(activity).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = webView(activity).getLastLoadDataWithBaseURL();
        assertEquals("https://contents.example/app?ms=site01", page.baseUrl);
        assertEquals(new String(Files.readAllBytes(StubServer.SITE.resolve("app/index.html")), "UTF-8"), page.data);
        assertEquals("text/html", page.mimeType);
    }

    @Test
    public void maintenanceShowsItsTextAndRetryLoadsAgain() throws Exception {
        StubServer.setMaintenance(true);
        MainActivity activity = startMain("https://contents.example/app", null);

        Dialog dialog = awaitDialog();
        String text = new String(Files.readAllBytes(StubServer.SITE.resolve("maintenance.txt")), "UTF-8");
        assertEquals(text, message(dialog));
        assertNull(webView(activity).getLastLoadDataWithBaseURL());

        // Maintenance is turned off before the retry click so that the retry succeeds; with no
        // main site, the base URL has no ms query.
        StubServer.setMaintenance(false);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> webView(activity).getLastLoadDataWithBaseURL() != null);
        assertEquals("https://contents.example/app", webView(activity).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void failedConnectionAsksToRetry() throws Exception {
        // The host cannot be reached, which makes the fetch fail.
        MainActivity activity = startMain("https://unreachable.example/app", null);

        assertEquals(activity.getString(R.string.message_connection_error), message(awaitDialog()));
        // The dialog is not cancelable, so only its button can close it.
        assertFalse(shadowOf(latestDialog()).isCancelable());
    }

    @Test
    public void missingExtrasRelaunchTheApp() {
        SbiToshinApplication.getInstance().isEversafeOn = false;
        // Android goes on to onDestroy when onCreate finishes the activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeCallsHaveTheirEffects() throws Exception {
        MainActivity activity = startMain("https://contents.example/app", "site01");
        ShadowWebView web = webView(activity);
        Application app = ApplicationProvider.getApplicationContext();

        // Once the page reports that loading is complete, the splash view is hidden.
        activity.loadingComplete(new String[0]);
        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());

        // The external link is started through the application context, so it is read from the
        // application's shadow.
        activity.webTo("https://www.example/links");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example/links", view.getDataString());

        // The arguments are URL, title and view id. The base URL extra is the contents URL without
        // the ms query, even though the main site was site01.
        activity.showWebView(new String[]{"https://contents.example/app/help.html", "ヘルプ", "help"});
        Intent web1 = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web1.getComponent().getClassName());
        assertEquals("https://contents.example/app/help.html", web1.getStringExtra("key_for_web_url"));
        assertEquals("ヘルプ", web1.getStringExtra("key_for_web_title_main"));
        assertEquals("help", web1.getStringExtra("key_for_web_view_id"));
        assertEquals("https://contents.example/app", web1.getStringExtra("key_for_web_base_url"));

        // The URL is split at '?', and each parameter becomes a form field; "parm=a=b" gives the
        // value 'a'.
        activity.showMoneyTransfer(new String[]{"https://bank.example/switch?page=top&SwitchFromSite=fund&parm=a=b", "切替", "switch"});
        String html = shadowOf(app).getNextStartedActivity().getStringExtra("key_for_Web_html");
        assertTrue(html, html.contains("<form method='post' action='https://bank.example/switch' name='moneyTransferRequest'>"));
        assertTrue(html, html.contains("name='page' value='top'"));
        assertTrue(html, html.contains("name='SwitchFromSite' value='fund'"));
        assertTrue(html, html.contains("name='parm' value='a'"));

        activity.selectBuildType(new String[0]);
        assertEquals("javascript:window.setBuildType('PRODUCT');", web.getLastLoadedUrl());
        activity.setAppVersion(new String[0]);
        assertEquals("javascript:window.setAppVersion('1.2.40');", web.getLastLoadedUrl());
        activity.prepareFont(new String[0]);
        assertEquals("javascript:window.fontLoadCompletionHandler();", web.getLastLoadedUrl());

        // Two calls send the same 44-character base64 key, so the key is kept between calls.
        activity.setSecretKey(new String[0]);
        String first = web.getLastLoadedUrl();
        activity.setSecretKey(new String[0]);
        assertTrue(first, first.matches("javascript:window\\.setSecretKey\\('[A-Za-z0-9+/=]{44}'\\);"));
        assertEquals(first, web.getLastLoadedUrl());

        // The log is cleared so that the KARTE entries start at index 0.
        ShadowLog.clear();
        activity.karteTracker(new String[]{"open"});
        activity.karteTracker(new String[]{"buy", "{\"fund\":\"A\"}"});
        // Invalid JSON is logged as null instead of throwing, and so is a missing second argument.
        activity.karteTracker(new String[]{"view", "{not json"});
        assertEquals("track open null", ShadowLog.getLogsForTag("KARTE").get(0).msg);
        assertEquals("track buy {fund=A}", ShadowLog.getLogsForTag("KARTE").get(1).msg);
        assertEquals("track view null", ShadowLog.getLogsForTag("KARTE").get(2).msg);

        activity.finishApplication(new String[0]);
        Dialog finish = awaitDialog();
        assertEquals(activity.getString(R.string.message_app_finish), message(finish));
        ((AlertDialog) finish).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> !finish.isShowing());
        // After the finish dialog closes, a reported loading error still shows the connection
        // dialog.
        activity.loadingError(new String[0]);
        assertEquals(activity.getString(R.string.message_connection_error), message(awaitDialog()));
    }

    @Test
    public void otherSitesOpenOutsideTheScreenThatHoldsTheBridge() {
        MainActivity activity = startMain("https://contents.example/app", "site01");
        WebView view = activity.findViewById(R.id.web_view);
        WebViewClient client = webView(activity).getWebViewClient();

        // A URL under the contents site returns false and stays in this WebView. Another host
        // returns true and is opened in an outside VIEW intent instead.
        assertFalse(client.shouldOverrideUrlLoading(view, WebViewActivityTest.request("https://contents.example/app/next.html")));
        assertTrue(client.shouldOverrideUrlLoading(view, WebViewActivityTest.request("https://other.example/page")));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/page", browser.getDataString());
    }

    @Test
    public void backAsksToFinishUntilLoadedThenGoesToThePage() throws Exception {
        MainActivity activity = startMain("https://contents.example/app", null);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        // Before loadingComplete, back is consumed and asks whether to finish the app.
        assertTrue(activity.dispatchKeyEvent(back));
        assertEquals(activity.getString(R.string.message_app_finish), message(awaitDialog()));

        activity.resetDialogPriority();
        latestDialog().dismiss();
        // After the page has loaded, back is passed to the page as window.onBackPressed().
        activity.loadingComplete(new String[0]);
        assertTrue(activity.dispatchKeyEvent(back));
        assertEquals("javascript:window.onBackPressed();", webView(activity).getLastLoadedUrl());

        activity.showPDF(new String[]{"https://contents.example/doc.pdf", "目論見書", "ファンドA"});
        View panel = activity.findViewById(R.id.fragment_pdf);
        assertNotNull(panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // With the PDF panel open, back is consumed to hide the panel.
        assertTrue(activity.dispatchKeyEvent(back));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("javascript:window.onBackPressed();", webView(activity).getLastLoadedUrl());
    }
}
