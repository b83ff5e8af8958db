/*
 * Builds the companion-app link settings on demand.
 */
package jp.co.cyvatro.sbitoshinapp.fido.data;

import jp.co.cyvatro.sbitoshinapp.R;
import jp.co.cyvatro.sbitoshinapp.SbiToshinApplication;
import jp.co.cyvatro.sbitoshinapp.fido.bean.OriginAppConfigBean;

public class TargetAppType {

    /**
     * Returns a new bean on each call, filled from FidoConst and from string resources. It reads
     * those resources through the Application singleton, so the Application must already exist.
     * DynamicLinkService calls it once, while its own instance fields are being set up.
     */
    public static OriginAppConfigBean currentTargetApp() {
        OriginAppConfigBean originalAppInfo = new OriginAppConfigBean();
        String packageName = "";
        String uriPrefix = "";
        String linkStr = "";

        linkStr = FidoConst.linkUri;
        packageName = SbiToshinApplication.getInstance().getResources().getString(R.string.smartAppPackageName);
        uriPrefix = SbiToshinApplication.getInstance().getResources().getString(R.string.smartAppDynamicLinkUriPrefix);

        originalAppInfo.setLinkStr(linkStr);
        originalAppInfo.setPackageNameProduct(FidoConst.smartAppPackageName);
        originalAppInfo.setPackageName(packageName);
        originalAppInfo.setUriPrefix(uriPrefix);

        return originalAppInfo;
    }
}
