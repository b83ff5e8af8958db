/*
 * Base activity that shows a blocking error dialog when EversafeService broadcasts a message while
 * the activity is in the foreground. A stored priority stops a dialog of equal or lower priority
 * from appearing over one already shown. Closing the dialog shuts the service down and exits the
 * process.
 */
package jp.co.cyvatro.sbitoshinapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.cyvatro.sbitoshinapp.service.EversafeService;
import jp.co.cyvatro.sbitoshinapp.util.AlertUtil;

/**
 * Activityが継承する基底クラス
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Holds the ordinal of the last shown dialog's priority. It starts at INIT so that the first
     * higher-priority dialog is allowed.
     */
    private int dialogPriority = AlertUtil.PRIORITY.INIT.ordinal();

    private final BroadcastReceiver eversafeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts that lack this bundle are ignored.
            Bundle bundle = intent.getBundleExtra(EversafeService.BUNDLE_KEY_EVERSAFE_MESS);

            if (bundle != null) {
                String message = bundle.getString(EversafeService.VALUE_KEY_EVERSAFE_MESS);
                showEversafeDialog(AlertUtil.PRIORITY.EVERSAFE.ordinal(), message);
            }

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered in onResume and removed in onPause, so messages sent while
        // the activity is paused never reach it.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                eversafeReceiver, new IntentFilter(EversafeService.ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
                eversafeReceiver);
    }

    /*
     * ダイアログの優先度のリセット
     */
    public void resetDialogPriority() {
        dialogPriority = AlertUtil.PRIORITY.INIT.ordinal();
    }

    /**
     *  Eversafe のエラーダイアログ表示
     *
     *  @param priority
     *     表示するダイアログの優先度
     *  @param message
     *     表示するダイアログのメッセージ
     */
    public void showEversafeDialog(int priority, String message) {
        // 既に同等以上の優先度のダイアログ表示中なら無視
        // 閉じるボタン押下でアプリ終了させる
        if (priority <= getDialogPriority()) {
            // Example: once an EVERSAFE dialog stores its ordinal, a second EVERSAFE broadcast has
            // equal priority and returns here until resetDialogPriority runs.
            return;
        }
        setDialogPriority(priority);

        new AlertDialog.Builder(BaseActivity.this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.button_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        EversafeService.getInstance().destroy();
                        // setCancelable(false) makes this button the only way for the user to
                        // dismiss the dialog, and pressing it ends the process.
                        System.exit(0);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /*
     * ダイアログの表示優先度取得
     */
    public int getDialogPriority() {
        return this.dialogPriority;
    }

    /*
     * ダイアログの表示優先度設定
     */
    public void setDialogPriority(int priority) {
        this.dialogPriority = priority;
    }
}
