/*
 * Mutable holder for the settings used to reach the companion app: a link string, two package
 * names and a URI prefix. TargetAppType fills it, and DynamicLinkService reads the link, the URI
 * prefix and packageName when it builds a link.
 */
package jp.co.cyvatro.sbitoshinapp.fido.bean;

public class OriginAppConfigBean {
    private String linkStr;
    private String packageName;
    /**
     * Filled from the constant FidoConst.smartAppPackageName, while packageName comes from a
     * string resource.
     */
    private String packageNameProduct;
    private String uriPrefix;

    public String getLinkStr() {
        return linkStr;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPackageNameProduct() {
        return packageNameProduct;
    }

    public String getUriPrefix() {
        return uriPrefix;
    }

    public void setLinkStr(String linkStr) {
        this.linkStr = linkStr;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPackageNameProduct(String packageNameProduct) {
        this.packageNameProduct = packageNameProduct;
    }

    public void setUriPrefix(String uriPrefix) {
        this.uriPrefix = uriPrefix;
    }
}
