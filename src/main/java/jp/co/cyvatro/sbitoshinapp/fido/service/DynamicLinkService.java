/*
 * Hands control to SmartApp and picks the flow up again when the app is reopened. openSmartApp
 * builds a Firebase Dynamic Link whose deep link carries the transaction id. It runs the
 * gotoSmartApp callback, starts the link in a view intent and stores the return callback. Later,
 * check() resolves the incoming intent. If the intent is a dynamic link, check() logs the
 * transaction id and fires the stored callback. clear() drops that callback and resets the global
 * terminal mode.
 */
package jp.co.cyvatro.sbitoshinapp.fido.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import jp.co.cyvatro.sbitoshinapp.fido.bean.OriginAppConfigBean;
import jp.co.cyvatro.sbitoshinapp.fido.callback.SmartAppCallBack;
import jp.co.cyvatro.sbitoshinapp.fido.data.FidoAuthTerminal;
import jp.co.cyvatro.sbitoshinapp.fido.data.FidoConst;
import jp.co.cyvatro.sbitoshinapp.fido.data.TargetAppType;
import jp.co.cyvatro.sbitoshinapp.util.LogUtil;

public class DynamicLinkService {

    /**
     * The instance fields below are set from this bean when the single instance is constructed, so
     * later resource changes are not picked up.
     */
    private final OriginAppConfigBean originalAppInfo = TargetAppType.currentTargetApp();
    private final String packageName = originalAppInfo.getPackageName();

    private final String linkUri = originalAppInfo.getLinkStr();

    private final String domainUri = originalAppInfo.getUriPrefix();

    private static DynamicLinkService instance;
    private SmartAppCallBack onSmartAppCallback = null;

    /**
     * Lazily creates the one shared instance on the first call and returns it afterwards.
     */
    public static DynamicLinkService getInstance() {
        if (instance == null) {
            instance = new DynamicLinkService();
        }
        return instance;
    }

    /**
     * dynamicリンクのチェック処理
     *
     * @param intent   [Intent]
     * @param activity [Activity]
     */
    public void check(Intent intent, Activity activity) {
        // An intent without a data URI cannot carry a dynamic link, so no Firebase lookup is
        // started.
        if (intent.getData() == null) {
            return;
        }
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(activity, pendingDynamicLinkData -> {
                    // The result is null when the intent is not a dynamic link, and then nothing
                    // happens.
                    if (pendingDynamicLinkData != null) {
                        Uri deepLink = pendingDynamicLinkData.getLink();
                        if (deepLink != null) {
                            this.handleDynamicLink(deepLink);
                        }
                        // The stored callback fires even when the resolved link is null. It stays
                        // set, so a later matching intent fires it again until clear() runs.
                        if (onSmartAppCallback != null) {
                            onSmartAppCallback.callback();
                        }
                    }
                })
                .addOnFailureListener(activity, e -> {
                    // 失敗時は何もしない
                });
    }

    /**
     * Only logs the transaction id. getQueryParameter returns null when the link has no "trid"
     * parameter.
     */
    private void handleDynamicLink(Uri deepLink) {
        // uriからtrIdを取り出す
        String trId = deepLink.getQueryParameter(FidoConst.trIdKey);
        LogUtil.d("FIDO", " TrId is: " + trId);
    }

    /**
     * smartApp呼び出し
     *
     * @param context [Context]
     * @param trId    [String]
     * @param gotoSmartApp [SmartAppCallBack]
     * @param onSmartAppCallback [SmartAppCallBack]
     */
    public void openSmartApp(Context context, String trId, SmartAppCallBack gotoSmartApp, SmartAppCallBack onSmartAppCallback) {

        String queryParm = "";

        if (trId != null && !trId.isEmpty()) {
            queryParm = FidoConst.trIdKey + "=" + trId;
        }

        Uri builtLink = this.createDynamicLink(queryParm);

        // An empty link stops the hand-off before any callback runs or any activity starts.
        if (builtLink.toString().isEmpty()) {
            // リンク作成に失敗
            return;
        }

        // before open smartAPP, call function
        gotoSmartApp.callback();

        // startup SmartAPP
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-Activity context start the intent. CLEAR_TASK clears the task that
        // the link opens into.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setData(builtLink);
        context.startActivity(intent);

        // Stored only after launching, so check() can fire it when the app is brought back by a
        // link.
        this.onSmartAppCallback = onSmartAppCallback;
    }

    /**
     * Firebaseでリンク作成
     *
     * @param queryParm [String]
     */
    private Uri createDynamicLink(String queryParm) {
        // The caller always passes a non-null string, so the else branch is not reached from
        // openSmartApp.
        String buildLinkUri;
        if (queryParm != null) {
            buildLinkUri = linkUri + "?" + queryParm;
        } else {
            buildLinkUri = linkUri;
        }


        Uri buildLinkUrl = Uri.parse(buildLinkUri);

        // Combines the deep link, the Firebase domain prefix and packageName as the Android target
        // into one link URI.
        DynamicLink dynamicLink = FirebaseDynamicLinks.getInstance()
                .createDynamicLink()
                .setLink(buildLinkUrl) // deeplink parameter
                .setDomainUriPrefix(domainUri)  //firebseで登録したDynamicリンク
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder(packageName).build())
                .buildDynamicLink();
        return dynamicLink.getUri();
    }


    /**
     * Call this when the FIDO flow ends, so a later dynamic link does not fire a callback left
     * over from this flow.
     */
    public void clear() {
        FidoConst.fidoAuthTerminal = FidoAuthTerminal.NONE;
        onSmartAppCallback = null;
    }
}
