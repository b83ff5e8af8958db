/*
 * Reads string-array resources whose entries each hold a name and a URL separated by a comma, and
 * splits those entries apart.
 */
package jp.co.cyvatro.sbitoshinapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

/**
 * ContentHTML処理に関するユーティリティメソッド
 */
public final class ContentsHtml {
    private static final String SEPARATOR = ",";
    private static final int INDEX_FOR_URL = 1;
    private static final int INDEX_FOR_NAME = 0;

    public static ArrayList<String> getURLs(Context context) {
        String[] urlArray = context.getResources().getStringArray(R.array.html_urls);
        ArrayList<String> list = new ArrayList<>();
        Collections.addAll(list, urlArray);
        return list;
    }

    public static String getURL(ArrayList<String> urls) {
        // 先頭のエントリのURLを返す
        String target = urls.get(0);
        return getURL(target);
    }

    public static String getURL(String url) {
        // Example: "Top, page" gives "page". An entry without a comma throws
        // ArrayIndexOutOfBoundsException, and only the text between the first and second comma is
        // returned.
        return url.split(SEPARATOR)[INDEX_FOR_URL].trim();
    }

    public static String getName(String url) {
        // For "Top, page" this returns "Top".
        return url.split(SEPARATOR)[INDEX_FOR_NAME].trim();
    }

    /**
     * mainSiteに定義されたサイトの一覧を取得する。
     */
    public static ArrayList<String> getMainSites(Context context){
        String[] strArray = context.getResources().getStringArray(R.array.mainSite);
        ArrayList<String> list = new ArrayList<>();
        Collections.addAll(list,strArray);
        return  list;
    }
}
