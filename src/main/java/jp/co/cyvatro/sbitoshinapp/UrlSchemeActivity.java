/*
 * Forwards to LauncherActivity on every resume and finishes itself, and hands each new intent to
 * the KARTE SDK.
 */
package jp.co.cyvatro.sbitoshinapp;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import io.karte.android.KarteApp;

public class UrlSchemeActivity extends AppCompatActivity {
    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = new Intent(this, LauncherActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        KarteApp.onNewIntent(intent);
    }
}
