/*
 * Application that keeps a static reference for getInstance and, on creation, sets up PushService
 * with BitsPushManager's push info, then KarteApp.
 */
package jp.co.cyvatro.sbitoshinapp;

import android.app.Application;

import com.renlazo.push.PushService;

import io.karte.android.KarteApp;

import jp.co.cyvatro.sbitoshinapp.push.BitsPushManager;

public class SbiToshinApplication extends Application {
	protected static SbiToshinApplication _instance;
	public boolean isEversafeOn = true;

	public SbiToshinApplication() {
		// Only the first instance is kept; later ones leave it unchanged.
		if (_instance == null) {
			_instance = this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PushService.getInstance().setup(getApplicationContext(), BitsPushManager.getInstance().getPushInfo());
		KarteApp.setup(this);
	}

	public static SbiToshinApplication getInstance() {
		return _instance;
	}
}
