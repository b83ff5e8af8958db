package jp.co.cyvatro.sbitoshinapp;

/**
 * WebViewの設定に関する共通メソッドの定義
 */
interface IWebViewSet {

    /*
     * WebView の Hardware Acceleration の設定
     */
    void handleWebViewHardwareAcceleration();
}
