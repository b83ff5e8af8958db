/*
 * Runs the main screen: a WebView whose start page is fetched with a certificate-pinned OkHttp
 * client and then loaded as HTML, using the contents URL as its base. Page script drives the app
 * through a bridge named "Android", made of the @JavascriptInterface methods below. Each bridge
 * method either opens another screen (WebViewActivity, the PDF fragment or an external app), shows
 * a priority-gated dialog, or answers by running a window.* function back in the page. FIDO
 * authentication either opens the companion app through DynamicLinkService or shows a QR code of
 * the transaction id, and it records the mode in the shared FidoConst.fidoAuthTerminal. onResume
 * and onNewIntent read that mode to tell the page when an authentication was interrupted. onCreate
 * needs both the build type and contents URL extras; if either is missing, the app is relaunched
 * from its launcher intent.
 */
package jp.co.cyvatro.sbitoshinapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import io.karte.android.KarteApp;
import io.karte.android.core.usersync.UserSync;
import io.karte.android.inappmessaging.InAppMessaging;
import io.karte.android.inappmessaging.InAppMessagingDelegate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyvatro.sbitoshinapp.fido.data.FidoAuthTerminal;
import jp.co.cyvatro.sbitoshinapp.fido.data.FidoConst;
import jp.co.cyvatro.sbitoshinapp.fido.data.TargetAppType;
import jp.co.cyvatro.sbitoshinapp.fido.service.DynamicLinkService;
import jp.co.cyvatro.sbitoshinapp.http.HttpTextTask;
import jp.co.cyvatro.sbitoshinapp.service.EversafeService;
import jp.co.cyvatro.sbitoshinapp.service.PinningService;
import jp.co.cyvatro.sbitoshinapp.util.AlertUtil;
import jp.co.cyvatro.sbitoshinapp.util.AndroidUtil;
import jp.co.cyvatro.sbitoshinapp.util.CustomKeyStore;
import jp.co.cyvatro.sbitoshinapp.util.LogUtil;
import jp.co.cyvatro.sbitoshinapp.util.OSUtil;
import jp.co.cyvatro.sbitoshinapp.util.QRCodeUtil;
import jp.co.cyvatro.sbitoshinapp.util.TrackerUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends BaseActivity implements IWebViewSet {

    /**
     * Intent extra keys written by start() and read back in onCreate; both the build type and the
     * URL extras must be non-empty there, or the screen relaunches the app.
     */
    private static String KEY_FOR_HTML_URL = "key_for_html_url";
    private static String KEY_FOR_BUILD_TYPE = "key_for_build_type";
    private static String KEY_FOR_MAIN_SITE = "key_for_main_site";
    /**
     * While this fragment is shown, it receives every key event from dispatchKeyEvent, including
     * back.
     */
    private PDFFragment pdfFragment;
    protected WebView webView;
    /**
     * Set by the page's loadingComplete call; until then, back shows the exit dialog instead of
     * being forwarded to the page.
     */
    private boolean loadingCompleted = false;
    private String _buildType = "";
    private String _contentsUrl = "";
    /**
     * Optional; when non-empty, getUrlForMainSite appends it as the ms query parameter.
     */
    private String mainSite = null;

    // ご契約先金融機関 切替用
    private final static String MONEY_TRANSFER_PAGE = "page";
    /**
     * Together with the page field above, these are the only three query parameters that
     * generateMoneyTransferHtmlText copies into hidden POST fields; any other parameter is
     * dropped.
     */
    private final static String MONEY_TRANSFER_SWITCH_FROM_SITE = "SwitchFromSite";
    private final static String MONEY_TRANSFER_PARM = "parm";


    /**
     * Adds certificate pins to the new OkHttp builder created on each loadContentsUrl call.
     */
    PinningService pinningService = new PinningService();

    /**
     * Puts the three extras on the intent and finishes the caller, so back from this screen does
     * not return to the caller.
     */
    public static void start(AppCompatActivity activity, String contentsUrl, String mainSite, String buildType) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra(KEY_FOR_HTML_URL, contentsUrl);
        intent.putExtra(KEY_FOR_MAIN_SITE, mainSite);
        intent.putExtra(KEY_FOR_BUILD_TYPE, buildType);
        activity.startActivity(intent);
        activity.finish();
    }

    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // 初期化
        handleEversafe();

        // An intent that only brings an existing task to the front makes this instance finish
        // before any view is built; the Eversafe setup above has already run by then.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // App is being brought to front. Kill this instance.
            this.finish();
            return;
        }

        _buildType = getIntent().getStringExtra(KEY_FOR_BUILD_TYPE);
        _contentsUrl = getIntent().getStringExtra(KEY_FOR_HTML_URL);
        this.mainSite = getIntent().getStringExtra(KEY_FOR_MAIN_SITE);


        // A missing or empty extra leaves no page to load, so openApp restarts the app from its
        // launcher entry and this instance finishes.
        if (this.isAppCloseWhenFidoAuthor(_buildType, _contentsUrl)) {
            this.openApp();
            return;
        }

        WebView.setWebContentsDebuggingEnabled(false);
        setContentView(R.layout.activity_main);

        // The PDF fragment is declared in the layout, so it exists once setContentView has run.
        pdfFragment = (PDFFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_pdf);

        webView = findViewById(R.id.web_view);
        // These three calls use the webView field, so they must come after findViewById.
        this.handleInAppMessagesLinkForKARTE();
        this.handleWebViewClientForKARTE();
        this.handleWebViewHardwareAcceleration();

        WebSettings webSettings = webView.getSettings();
        // This mode uses cached resources even when they are stale; the version check below clears
        // that cache after each app update.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Custom UA setting
        webSettings.setUserAgentString(AndroidUtil.makeCustomUserAgent(webSettings.getUserAgentString()));

        // Makes every @JavascriptInterface method of this activity callable from page script as
        // window.Android.
        webView.addJavascriptInterface(this, "Android");

        // CacheClear
        SharedPreferences pref = getSharedPreferences("AppConfig", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String savedVersion = pref.getString("savedVersion", null);
        String versionNumber = AndroidUtil.getVersionName(this);
        // On first launch (no saved value) or after any version change, the WebView cache is
        // cleared and the new version is stored, so pages cached by an older build are not reused.
        if (savedVersion == null || !savedVersion.equals(versionNumber)) {
            //  設定の保存されたバージョンとアプリのバージョンを比較しキャッシュ消去
            webView.clearCache(true);
            editor.putString("savedVersion", versionNumber);
            editor.apply();
        }


        // Load Main Site
        loadContentsUrl();
        // Verify permission
        reqPermissionPostNotifications(pref, editor);
    }



    /**
     * Preference flag set when the notification permission is requested, not when it is granted,
     * so reqPermissionPostNotifications issues the request at most once.
     */
    private static final String IS_PERMISSION_POST_NOTIFICATIONS = "isPermissionPostNotifications";
    private void reqPermissionPostNotifications(SharedPreferences pref, SharedPreferences.Editor editor) {
        // Android13以上では通知を表示する場合に通知権限が必要
        boolean isPermission = pref.getBoolean(IS_PERMISSION_POST_NOTIFICATIONS, false);
        // Only API 33 (TIRAMISU) and later need this runtime permission; older versions skip the
        // request and never set the flag.
        if (!isPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // 権限取得
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
                editor.putBoolean(IS_PERMISSION_POST_NOTIFICATIONS, true);
                editor.apply();
            }
        }
    }



    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        KarteApp.onNewIntent(intent);
        // Tells the following onResume that this intent has already been inspected; onPause clears
        // the flag again.
        isFromOnNewIntent = true;

        if (intent != null) {
            // An intent with no data URI triggers fidoAuthInterrupt, which acts only in
            // single-terminal mode; DynamicLinkService.check runs for every non-null intent.
            if (intent.getData() == null) {
                this.fidoAuthInterrupt();
            }
            DynamicLinkService.getInstance().check(intent, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, whether or not the page has reported loadingComplete.
        String script = "window.onResume();";
        evaluateJS(script);
        // When resume follows onNewIntent, the interrupt check already ran there for data-less
        // intents, so it is not repeated here.
        if (!this.isFromOnNewIntent) {
            this.fidoAuthInterrupt();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.isFromOnNewIntent = false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // PDF画面でのキー処理
        if (pdfFragment.isShown()) {
            return pdfFragment.handleKeyEvent(event);
        }

        // Back is acted on only at ACTION_UP; ACTION_DOWN falls through to the default dispatch
        // below.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Once the page is loaded, the page decides what back does through
                // window.onBackPressed; before that, back only offers to close the app.
                if (loadingCompleted) {
                    String script = "window.onBackPressed();";
                    evaluateJS(script);
                } else {
                    this.finishApplication(null);
                }
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    // <Utils>

    private void loadContentsUrl() {
        // for SSL Pinning
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A new pinned client is built on every call, including retries started from the error and
        // maintenance dialogs.
        pinningService.addPinning(builder);
        final OkHttpClient okHttpClient = builder.build();

        final String urlStr = this.getUrlForMainSite();

        final Request request = new Request.Builder().url(urlStr).build();
        // enqueue runs the request off the main thread; both callbacks switch back with
        // runOnUiThread before touching the WebView or dialogs.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) { // 通信失敗
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingErrorAlert(AlertUtil.PRIORITY.NORMAL.ordinal());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException { // 通信成功
                // The body is read on the OkHttp thread, because reading it is blocking I/O that
                // must not run on the UI thread.
                final String html = response.body().string();
                final int code = response.code();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResponse(html, code);
                    }
                });
            }
        });
    }

    private String getUrlForMainSite() {
        // For contents URL X and mainSite "abc", the result is X + "?ms=abc"; a null or empty
        // mainSite returns X unchanged.
        String _urlStr = _contentsUrl;
        if (!TextUtils.isEmpty(this.mainSite)) {
            _urlStr += "?ms=" + this.mainSite;
        }
        return _urlStr;
    }

    /**
     * Only a 200 response loads the fetched HTML, with the request URL as base so relative links
     * resolve against it; 503 fetches the maintenance text; any other code shows the retry alert.
     */
    private void setResponse(String html, int code) {
        final String urlStr = this.getUrlForMainSite();
        if (code == 200) {
            webView.loadDataWithBaseURL(urlStr, html, "text/html", "UTF-8", null);
        } else if (code == 503) { // メンテナンス
            maintenanceProcess();
        } else { // 何らかのエラー
            showLoadingErrorAlert(AlertUtil.PRIORITY.NORMAL.ordinal());
        }
    }

    // AppFinish用アラートの表示
    public void showAppFinishAlert(int priority) {
        // A dialog appears only when its priority is strictly greater than the current one from
        // BaseActivity; for example, a second NORMAL alert while a NORMAL one is open is dropped.
        if (priority > getDialogPriority()) {
            setDialogPriority(priority);
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(getString(R.string.message_app_finish))
                    .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes destroys the Eversafe service, finishes the activity and then
                            // ends the whole process with System.exit(0).
                            EversafeService.getInstance().destroy();
                            MainActivity.this.finish();
                            // 強制的に終了する
                            System.exit(0);
                        }
                    })
                    .setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // No lowers the priority again, so later alerts can appear.
                            resetDialogPriority();
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    // ロードエラー用アラートの表示
    public void showLoadingErrorAlert(int priority) {
        // The dialog cannot be cancelled, so Retry is its only way out; Retry refetches the page
        // and resets the priority, which lets a new failure raise a fresh alert.
        if (priority > getDialogPriority()) {
            setDialogPriority(priority);
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(getString(R.string.message_connection_error))
                    .setPositiveButton(getString(R.string.button_retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadContentsUrl();
                            resetDialogPriority();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    // メンテナンス用アラートの表示
    public void showMaintenanceAlert(String maintenanceText, int priority) {
        // A null text from the maintenance download falls back to the bundled maintenance message.
        final String text = maintenanceText != null ? maintenanceText : getString(R.string.message_maintenance);
        if (priority > getDialogPriority()) {
            setDialogPriority(priority);
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(text)
                    .setPositiveButton(getString(R.string.button_retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadContentsUrl();
                            resetDialogPriority();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    // メンテナンスの言語パックを読み込む

    private void maintenanceProcess() {
        // Downloads the maintenance wording from a string-resource URL; the alert is posted to the
        // UI thread because it builds a dialog.
        new HttpTextTask().execute(getString(R.string.maintenance_text_url), new HttpTextTask.HttpTextTaskCallback() {
            @Override
            public void onGetText(final String text) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMaintenanceAlert(text, AlertUtil.PRIORITY.NORMAL.ordinal());
                    }
                });
            }
        });
    }

    // JS評価実行
    private void evaluateJS(String js) {
        evaluateJS(js, null);
    }

    // JS評価実行
    private void evaluateJS(String js, ValueCallback<String> callback) {
        // Runs the script by loading a javascript: URL into the WebView, so no result comes back
        // to the caller; callers call this from the UI thread.
        webView.loadUrl("javascript:" + js);
    }

    // 切り替えのhtmlテキストを生成
    private String generateMoneyTransferHtmlText(String argsStr) {
        // The argument must have the form action?query; without a '?', uriStr[1] does not exist
        // and an ArrayIndexOutOfBoundsException is thrown. For example, X?page=2&parm=a posts
        // page=2, SwitchFromSite='' and parm=a to X.
        String uriStr[] = argsStr.split("\\?");
        String actionUrlStr = uriStr[0];
        String queryStr = uriStr[1];

        Map<String, String> paramsMap = new HashMap<>();
        String paramsArr[] = queryStr.split("&");
        for (String parm : paramsArr) {
            // Limit -1 keeps empty values, so "page=" maps page to ""; a pair without '=' has no
            // keyValue[1] and throws; when a key repeats, the last value wins.
            String keyValue[] = parm.split("=", -1);
            paramsMap.put(keyValue[0], keyValue[1]);
        }

        // The body's onLoad submits the form at once, so loading this HTML immediately sends the
        // values as a POST to the action URL.
        String htmlText = "<html><head></head><body onLoad='document.moneyTransferRequest.submit();'>";
        htmlText += "<form method='post' action='" + actionUrlStr + "' name='moneyTransferRequest'>";
        htmlText += "<input type='hidden' name='" + MONEY_TRANSFER_PAGE + "' value='" + (paramsMap.containsKey(MONEY_TRANSFER_PAGE) ? paramsMap.get(MONEY_TRANSFER_PAGE) : "") + "'>";
        htmlText += "<input type='hidden' name='" + MONEY_TRANSFER_SWITCH_FROM_SITE + "' value='" + (paramsMap.containsKey(MONEY_TRANSFER_SWITCH_FROM_SITE) ? paramsMap.get(MONEY_TRANSFER_SWITCH_FROM_SITE) : "") + "'>";
        htmlText += "<input type='hidden' name='" + MONEY_TRANSFER_PARM + "' value='" + (paramsMap.containsKey(MONEY_TRANSFER_PARM) ? paramsMap.get(MONEY_TRANSFER_PARM) : "") + "'>";
        htmlText += "</form></body></html>";

        return htmlText;
    }

    // </Utils>

    // <JavascriptInterface>

    // ・WebView読み込み完了
    @JavascriptInterface
    public void loadingComplete(String argsStr[]) {
        // Bridge methods run on a WebView thread, not the UI thread, so the flag is set here
        // directly while hiding the splash view is posted with runOnUiThread.
        loadingCompleted = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.splash).setVisibility(View.GONE);
            }
        });
    }

    // ・WebViewエラー
    @JavascriptInterface
    public void loadingError(String argsStr[]) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingErrorAlert(AlertUtil.PRIORITY.NORMAL.ordinal());
            }
        });
    }

    // ・リンク先のページ遷移(ex:リンク集)
    @JavascriptInterface
    public void webTo(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The URL goes to whichever app handles ACTION_VIEW for it, outside this WebView.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    // ・WebView画面表示
    @JavascriptInterface
    public void showWebView(final String argsStr[]) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // argsStr needs at least three entries, in this order: URL, back button label,
                // title; _contentsUrl is passed on as well.
                String urlStr = argsStr[0];
                String backBtnLabel = argsStr[1];
                String title = argsStr[2];
                WebViewActivity.start(MainActivity.this, urlStr, backBtnLabel, null, _contentsUrl, title);
            }
        });
    }

    // ・切り替え画面表示
    @JavascriptInterface
    public void showMoneyTransfer(final String argsStr[]) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the same three-entry layout, but the first entry becomes an auto-submitting
                // form page, passed to WebViewActivity as HTML in place of a URL.
                String htmlStr = generateMoneyTransferHtmlText(argsStr[0]);
                String backBtnLabel = argsStr[1];
                String title = argsStr[2];
                WebViewActivity.start(MainActivity.this, null, backBtnLabel, htmlStr, _contentsUrl, title);
            }
        });
    }

    // ・PDF画面表示
    @JavascriptInterface
    public void showPDF(final String argsStr[]) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String urlStr = argsStr[0];
                String fileNameStr = argsStr[1];
                String title = argsStr[2];
                // The fragment takes over key handling from now on, as dispatchKeyEvent checks
                // isShown first.
                pdfFragment.show(urlStr, fileNameStr, title);
            }
        });
    }

    //・ビルドタイプ設定
    @JavascriptInterface
    public void selectBuildType(final String argsStr[]) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The build type is placed inside a single-quoted JavaScript string literal.
                String script = "window.setBuildType('" + _buildType + "');";
                evaluateJS(script);
            }
        });
    }

    //・アプリバージョン設定
    @JavascriptInterface
    public void setAppVersion(final String argsStr[]) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String script = "window.setAppVersion('" + BuildConfig.VERSION_NAME + "');";
                evaluateJS(script);
            }
        });
    }

    //・フォントをシステム使用済みにする
    @JavascriptInterface
    public void prepareFont(final String argsStr[]) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String script = "window.fontLoadCompletionHandler();";
                evaluateJS(script, null);
            }
        });
    }


    //・キャッシュクリアしてWebviewリロードする
    @JavascriptInterface
    public void clearCacheAndReload(final String argsStr[]) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears the WebView cache, then refetches the start page through a newly pinned
                // client.
                webView.clearCache(true);
                loadContentsUrl();
            }
        });
    }

    // ・アプリ終了通知
    @JavascriptInterface
    public void finishApplication(final String argsStr[]) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAppFinishAlert(AlertUtil.PRIORITY.NORMAL.ordinal());
            }
        });
    }


    // ・暗号鍵センド
    @JavascriptInterface
    public void setSecretKey(final String argsStr[]) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sends the CustomKeyStore default key to the page as the string argument of
                // window.setSecretKey.
                String key = new CustomKeyStore().getDefaultKey();
                String script = "window.setSecretKey('" + key + "');";
                evaluateJS(script);
            }
        });
    }

    // ・FIDO認証開始
    @JavascriptInterface
    public void fidoAuthStart(String trId) {
        LogUtil.d("FIDO js debug", "fidoAuthStart: TrId is: " + trId);
        // true marks a start from the main page; fidoAuthStartFromQrCodePage passes false, which
        // changes how both terminal handlers behave.
        this.onFidoAuth(trId, true);
    }

    // ・認証コード画面からFIDO認証開始
    @JavascriptInterface
    public void fidoAuthStartFromQrCodePage(String trId) {
        LogUtil.d("FIDO js debug", "fidoAuthStartFromQrCodePage: TrId is: " + trId);
        this.onFidoAuth(trId, false);
    }

    // ・FIDO認証完了
    @JavascriptInterface
    public void fidoAuthFinished(final String argsStr[]) {
        LogUtil.d("FIDO js debug", "fidoAuthFinished");
        // Clears DynamicLinkService state, the same call fidoAuthInterrupt makes; the recorded
        // terminal mode is left unchanged.
        DynamicLinkService.getInstance().clear();
    }



    // ・スマホアプリ登録
    @JavascriptInterface
    public void fidoAuthRegister(final String argsStr[]) {
        LogUtil.d("FIDO js debug", "fidoAuthRegister");
        // A null transaction id takes the registration branch of openSmartApp.
        this.openSmartApp(null);
    }

    @JavascriptInterface
    public void goToSmartAppStore(final String argsStr[]) {
        LogUtil.d("FIDO js debug", "goToSmartAppStore");
        this.openGooglePlayForSmart();
    }

    @JavascriptInterface
    public void karteTracker(final String argsStr[]) {

        LogUtil.d("Karte js debug", "karteTracker");

        // With no arguments, nothing happens. With one argument, it is tracked as an event name
        // without values. A second argument is parsed as a JSON object into a map; unparseable
        // JSON leaves the values null, so the event is still tracked. Entries after the second are
        // ignored.
        if (argsStr == null || argsStr.length == 0) {
            return;
        }
        LogUtil.d("Karte js debug", "the parameters is  " + Arrays.toString(argsStr));

        if (argsStr.length == 1) {
            TrackerUtil.track(argsStr[0], null);
            return;
        }
        Gson gson = new Gson();
        Map<String, Object> values = null;
        try {
            values = gson.fromJson(argsStr[1], Map.class);
        } catch (Exception e) {

        }
        TrackerUtil.track(argsStr[0], values);
    }

    // </JavascriptInterface>

    private void onFidoAuth(String trId, boolean isMainPage) {
        // A null or empty id ends the flow here, with no reply to the page.
        if (TextUtils.isEmpty(trId)) return;

        // The check result picks the path: if OSUtil reports the companion app as installed, it is
        // opened on this device; otherwise the multiple-terminal path runs.
        if (OSUtil.checkAppInstalled()) {
            this.handleSingleTerminal(trId, isMainPage);
        } else {
            this.handleMultipleTerminal(trId, isMainPage);
        }
    }

    private void handleSingleTerminal(String trId, boolean isMainPage) {
        // Only a start from the main page records SINGLE_TERMINAL; a start from the QR-code page
        // keeps whatever mode was set before.
        if (isMainPage) {
            FidoConst.fidoAuthTerminal = FidoAuthTerminal.SINGLE_TERMINAL;
        }
        this.openSmartApp(trId);
    }

    private void handleMultipleTerminal(String trId, boolean isMainPage) {
        // Multiple-terminal mode is recorded on both branches, which makes fidoAuthInterrupt do
        // nothing for this flow.
        FidoConst.fidoAuthTerminal = FidoAuthTerminal.MULTIPLE_TERMINAL;
        if (isMainPage) {
            //「スマホ認証」をクリック時、FIDO認証画面を表示する
            this.callJsOpenQrCode(trId);
        } else {
            //FIDO認証画面の「SBIネオモバで認証」ボタンをクリック時、スマホアプリ(正式版)を呼び出す
            this.openSmartAppWithTrId(trId);
        }
    }

    private void openSmartApp(String trId) {
        if (TextUtils.isEmpty(trId)) {
            // With no id, the first callback reports fidoTutorial2 to the page and the second does
            // nothing; with an id, the first reports fidoToAuth and the second asks the page to
            // confirm.
            DynamicLinkService.getInstance().openSmartApp(this, "", () -> {
                this.upLoadFidoAction(FidoConst.fidoTutorial2);
            }, () -> {
                //NOP
            });

        } else {
            DynamicLinkService.getInstance().openSmartApp(this, trId,
                    () -> this.upLoadFidoAction(FidoConst.fidoToAuth),
                    this::fidoAuthConfirm);
        }
    }

    private void fidoAuthConfirm() {
        this.androidCallJs(FidoConst.callJsFidoAuthConfirm, null);
    }

    private void openSmartAppWithTrId(String trId) {
        // Installation is checked again here; if the app is missing, the page is asked to show its
        // store dialog instead.
        if (OSUtil.checkAppInstalled()) {
            this.openSmartApp(trId);
        } else {
            this.androidCallJs(FidoConst.callJsFidoShowSmartAppStoreDialog, null);
        }
    }

    private void openGooglePlayForSmart() {
        OSUtil.openPlayStore(this, TargetAppType.currentTargetApp().getPackageNameProduct());
    }

    private void upLoadFidoAction(String action) {
        this.androidCallJs(FidoConst.callJsFidoActionUpLoad, action);
    }

    private void androidCallJs(String method, @Nullable String params) {
        // Builds window.method() or window.method('params'); for example, method foo with params
        // bar becomes window.foo('bar');. The script is posted to the UI thread because callers
        // run on bridge or callback threads.
        this.runOnUiThread(() -> {
            StringBuilder builder = new StringBuilder();
            builder.append("window.").append(method).append("(");
            if (params != null) {
                builder.append("'").append(params).append("'");
            }
            builder.append(");");
            evaluateJS(builder.toString());
        });
    }

    private void fidoAuthInterrupt() {
        // Only a single-terminal flow is reported: the page's interrupt function runs and
        // DynamicLinkService state is cleared, while the recorded mode itself stays as it is.
        if (FidoConst.fidoAuthTerminal != FidoAuthTerminal.SINGLE_TERMINAL) {
            return;
        }
        this.androidCallJs(FidoConst.callJsFidoAuthInterrupt, null);
        DynamicLinkService.getInstance().clear();
    }

    /**
     * True from onNewIntent until the next onPause; onResume reads it.
     */
    private boolean isFromOnNewIntent;


    //FIDO認証時、JSのメソッドを実行します
    private void callJsOpenQrCode(String trId) {
        //TrIdQRコードの画像をBase64Stringに変更する
        String qrBase64String = this.createQrCodeBase64String(trId);
        //Js のshowFidoAuthQrCodeメソッドを実行します。結果はQRコードの画像を表示します
        this.androidCallJs(
                FidoConst.callJsFidoShowFidoAuthQrCode,
                this.formatQrCodeString(qrBase64String)
        );
    }

    //TrIdQRコードの画像を作成します
    private Bitmap createQRCodeImage(String trId) {
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        // The QR code encodes trIdKey=trId and is drawn as a square whose side is the screen width
        // in pixels.
        String contents = FidoConst.trIdKey + "=" + trId;
        return QRCodeUtil.createQRCodeBitmap(contents, widthPixels, widthPixels);
    }

    //TrIdQRコードの画像をBase64Stringに変更する
    private String createQrCodeBase64String(String trId) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The bitmap is encoded as PNG, which is lossless, so the quality argument of 100 has no
        // effect; the bytes are then Base64-encoded.
        this.createQRCodeImage(trId).compress(Bitmap.CompressFormat.PNG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    private String formatQrCodeString(String qrBase64String) {
        // The prefix turns the Base64 text into a data URI that an img element can show directly.
        return "data:image/png;base64," + qrBase64String;
    }

    //パラメータが不足時、アプリを起動し直す
    private void openApp() {
        // The launcher intent restarts the app from its entry screen; finishing this instance
        // removes the incomplete screen.
        Intent intent = this.getPackageManager()
                .getLaunchIntentForPackage(this.getPackageName());
        this.startActivity(intent);
        this.finish();
    }

    private boolean isAppCloseWhenFidoAuthor(String buildType, String contentUrl) {
        // Returns true when either value is null or empty.
        return TextUtils.isEmpty(buildType) || TextUtils.isEmpty(contentUrl);
    }

    @Override
    public void handleWebViewHardwareAcceleration() {
        if (AndroidUtil.needsDisabledHardwareAcceleration()) {
            // ハードウェアアクセラレータをOFFにする
            this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    private void handleWebViewClientForKARTE() {
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Injects the KARTE user-sync script at the start of every page load in this
                // WebView.
                UserSync.setUserSyncScript(view);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The Android bridge is only for the contents server's pages, so a page of any
                // other site opens outside this screen.
                Uri uri = request.getUrl();
                Uri contents = Uri.parse(_contentsUrl);
                // Sub-frame loads, and pages with the same scheme and authority as the contents
                // URL, stay in the WebView. Authority includes the port, so a main-frame link to
                // the contents host on another port opens in an external app.
                if (!request.isForMainFrame() || (TextUtils.equals(uri.getScheme(), contents.getScheme())
                        && TextUtils.equals(uri.getAuthority(), contents.getAuthority()))) {
                    return false;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
        });
    }

    private void handleInAppMessagesLinkForKARTE() {
        InAppMessaging.setDelegate(new InAppMessagingDelegate() {
            @Override
            public boolean shouldOpenURL(Uri url) {
                //aタグをキャッチして、ブラウザへ遷移する際に呼ばれる
                return true;  // ← デフォルトの動作をする
            }
        });
    }

    /**
     * Eversafeをセットアップする
     */
    private void handleEversafe() {
        // Setup runs only when the application-wide flag is on, while the exit dialog calls
        // destroy either way.
        if (SbiToshinApplication.getInstance().isEversafeOn) {
            EversafeService
                    .getInstance()
                    .setup(
                            getResources().getString(R.string.eversafe_url),
                            getResources().getString(R.string.eversafe_id));
        }
    }

}
