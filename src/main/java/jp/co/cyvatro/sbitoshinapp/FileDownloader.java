/*
 * Queues one file download with the system DownloadManager and reports where the file was saved
 * when it finishes. downloadId ties the steps together: start stores the queued ID and stop
 * removes that download. The receiver from makeReceiver, which the caller must register, acts only
 * on the completion broadcast for that ID.
 */
package jp.co.cyvatro.sbitoshinapp;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

/**
 * DownloadManagerを使ったファイルダウンロード
 */
class FileDownloader {

    /**
     * A value of 0 means no download is tracked. Each start overwrites this field, so an earlier
     * download is no longer tracked or reported.
     */
    private long downloadId = 0L;

    public void start(Context context, String downloadUrl) {
        DownloadManager dlManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

        // ダウンロード中はダウンロードバナーを表示
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        // アプリ側で表示を制御する
        request.setVisibleInDownloadsUi(false);

        downloadId = dlManager.enqueue(request);
    }

    public void stop(Context context) {
        // The ID is left unchanged after the download is removed.
        if (downloadId == 0L) return;

        DownloadManager dlManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        dlManager.remove(downloadId);
    }

    public BroadcastReceiver makeReceiver(Listener listener) {
        return new DownloadReceiver(listener);
    }

    private class DownloadReceiver extends BroadcastReceiver {

        private Listener listener;

        public DownloadReceiver(Listener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                long dlId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // Completion broadcasts for any other download ID are ignored, including one
                // replaced by a newer start.
                if (dlId != downloadId) return;

                DownloadManager dlManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(dlId);
                Cursor c = dlManager.query(query);
                if (c.moveToFirst()) {
                    // A download that did not succeed leaves downloadId set and calls no listener.
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

                    // ダウンロードの完了判定
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

                        int uriIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        String savedFilePath = c.getString(uriIndex);

                        listener.onDownloaded(Uri.parse(savedFilePath));

                        // ダウンロード予約IDを初期化
                        downloadId = 0L;
                    }
                }
                // The cursor is closed whether or not a row was found.
                c.close();
            }
        }
    }

    interface Listener {
        void onDownloaded(Uri uri);
    }
}
