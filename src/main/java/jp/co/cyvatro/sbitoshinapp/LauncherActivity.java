/*
 * Entry activity that starts a push device sync and then forwards to the next screen according to
 * the build_type string.
 */
package jp.co.cyvatro.sbitoshinapp;

import android.content.Intent;
import android.os.Bundle;

import com.renlazo.push.PushService;

import java.util.ArrayList;

public class LauncherActivity extends BaseActivity {
    /*
     * 起動時のActivity
     * 最初にこのActivityが呼び出される
     * ビルド種別に応じてContentsHtml処理のStartActivityを呼び出し/処理の継続
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app already has a task and the launcher opens another instance on top of it,
        // this instance closes so the existing task is shown instead.
        if (this.isMultiAppStart()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_laucher);
        String buildType = getString(R.string.build_type);
        ArrayList<String> urls = ContentsHtml.getURLs(LauncherActivity.this);
        // DEVELOP and MULTI builds pass the lifecycle so the sync result appears as a
        // notification, and they open SelectActivity with every entry. Other builds open
        // MainActivity with the first entry's URL.
        if ("DEVELOP".equals(buildType) || "MULTI".equals(buildType)) {
            // Pushデバイス情報同期リカバリーを行い、完了時に同期結果を通知表示する。
            PushService.getInstance().syncPushDeviceInfo(this, this.getLifecycle());
            SelectActivity.start(LauncherActivity.this, urls);
        } else {
            // Pushデバイス情報同期リカバリーを行う。
            PushService.getInstance().syncPushDeviceInfo(this,null);
            MainActivity.start(LauncherActivity.this, ContentsHtml.getURL(urls), null, buildType);
        }
    }

    private boolean isMultiAppStart() {
        if (this.isTaskRoot()) {
            return false;
        } else {
            final Intent intent = this.getIntent();
            if (intent != null) {
                final String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    return true;
                }
            }
        }
        return false;
    }
}
