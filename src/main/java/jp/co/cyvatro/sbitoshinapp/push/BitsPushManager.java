/*
 * Gives the push library its setup. getPushInfo pairs a notification channel id and name, read
 * from string resources, with a shared PushLogic. When a notification is tapped, that PushLogic
 * starts the app's own launcher activity. The class holds one eagerly created instance.
 */
package jp.co.cyvatro.sbitoshinapp.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renlazo.push.PushInfo;
import com.renlazo.push.PushLogic;

import jp.co.cyvatro.sbitoshinapp.R;
import jp.co.cyvatro.sbitoshinapp.SbiToshinApplication;

/**
 * プッシュ通知管理用クラスです。
 */
public class BitsPushManager {
	private static final BitsPushManager instance = new BitsPushManager();

	public PushInfo getPushInfo() {
		// Returns a new PushInfo on each call. All of them share the same pushLogic object.
		return new PushInfo(SbiToshinApplication.getInstance().getString(R.string.default_notification_channel_id),
				SbiToshinApplication.getInstance().getString(R.string.default_notification_channel_name),
				this.pushLogic);
	}

	private final PushLogic pushLogic = new PushLogic() {
		@Override
		public void onNotificationTapped(Context context, Integer notificationId, Bundle bundle) {
			// Asks the package manager for this package's launch intent, so a tap opens the app at
			// its entry screen.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			context.startActivity(intent);
		}
	};

	public static BitsPushManager getInstance() {
		return instance;
	}
}
