/*
 * Shared FIDO constants: the SmartApp package name, the link base URI, the query key for the
 * transaction id, and the names of JavaScript functions called in the hybrid page.
 */
package jp.co.cyvatro.sbitoshinapp.fido.data;

public class FidoConst {
    public static final String smartAppPackageName = "jp.co.cyvatro.sbiauth";
    public static final String fidoTutorial2 = "tutorial2";
    /**
     * Mutable global state; DynamicLinkService.clear() sets it back to NONE.
     */
    public static FidoAuthTerminal fidoAuthTerminal = FidoAuthTerminal.NONE;
    /**
     * Used both to add the transaction id to an outgoing link and to read it back from an incoming
     * deep link.
     */
    public static String trIdKey = "trid";
    public static final String linkUri = "https://link.example/ETGate";
    public static String callJsFidoAuthConfirm = "fidoAuthConfirm"; //スマホ間認証確認処理後に、FIDO-SDKでの結果をHybridAppに通知し、MainSITに処理を進めて頂く
    public static String callJsFidoAuthInterrupt = "fidoAuthInterrupt"; //FIDO-回数オーバー時に、MainSITにアプリを戻す
    public static String callJsFidoActionUpLoad = "fidoAuthGA"; //FIDO-カウント情報(成功数/失敗数)をGA送信頂く
    public static String callJsFidoShowFidoAuthQrCode = "showFidoAuthQrCode"; //FIDO-Qrコード読み取り画面を表示頂く
    public static String callJsFidoShowSmartAppStoreDialog = "showSmartAppStoreDialog"; //FIDO-SmartApp格納促し表示頂く

    public static String fidoToAuth = "to_auth"; //FIDO認証へ
}
