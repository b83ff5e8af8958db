/*
 * Wraps the Eversafe helper and turns its reports into a local broadcast. setup() installs the
 * subscriber, sets the background maintenance value and then initializes the helper with fixed
 * options. A threat or an error with a message produces a broadcast with action "EversafeService".
 * The text sits in a Bundle under BUNDLE_KEY_EVERSAFE_MESS, and inside that Bundle under
 * VALUE_KEY_EVERSAFE_MESS. The errorHappened flag lets only the first such alert through for the
 * life of the instance.
 */
package jp.co.cyvatro.sbitoshinapp.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyvatro.sbitoshinapp.util.LogUtil;

import kr.co.zalvevik.eversafe.EversafeHelper;
import kr.co.zalvevik.eversafe.EversafeThreat;
import kr.co.zalvevik.eversafe.subscriber.AbstractEversafeSubscriber;
import kr.co.zalvevik.eversafe.subscriber.EversafeSubscriber;

public class EversafeService {
    public static final String ACTION = "EversafeService";
    public static final String BUNDLE_KEY_EVERSAFE_MESS = "Eversafe data";
    public static final String VALUE_KEY_EVERSAFE_MESS = "Eversafe Message";

    private final String TAG = EversafeService.class.getName() + "===";

    private static EversafeService instance;
    /**
     * Never reset in this class, so every alert after the first is dropped.
     */
    boolean errorHappened = false;

	/**
	 * Fixed option flags, passed unchanged to initialize() in setup().
	 */
	private final Map<String, Object> additionalInfo = new HashMap<String, Object>() {{
        put("autoLaunch", true);
        put("osForgery", false);
        put("debug", false);
        put("proxy", false);
        put("localLang", false);
        put("remoteRun", false);
    }};
    private final AbstractEversafeSubscriber eversafeSubscriber = new AbstractEversafeSubscriber() {
		@Override
		public void onEversafeThreatFound(ArrayList<EversafeThreat> list) {
			// When a list holds several threats, only the first one is logged and reported.
			if (list != null && list.size() > 0) {
				LogUtil.d(EversafeService.this.TAG, "onEversafeThreatFound" + list.get(0));
				showEversafeAlert(getContext(),"" + list.get(0).getLocalizedDescription());
			}
		}

		@Override
		public void onEversafeError(String errorCode, String message) {
            LogUtil.d(EversafeService.this.TAG, "onEversafeError:" + errorCode);
			// An error without a message is only logged and sends no broadcast.
			if (message != null) {
				showEversafeAlert(getContext(),message);
			}
		}

		@Override
		public void onEversafeStateChanged(EversafeSubscriber.EversafeState eversafeState) {
			LogUtil.d(EversafeService.this.TAG, "#onEversafeStateChanged " + eversafeState.toString());
		}
	};

	private void showEversafeAlert(Context context,String message) {
        if (!errorHappened) {
            errorHappened = true;
            doAlert(context, message);
        }
    }

    public static EversafeService getInstance() {
        // Locks on the helper's class object rather than on this class, so only code that locks
        // the same object is kept out during creation.
        synchronized (EversafeHelper.class) {
            if (instance == null) {
                instance = new EversafeService();
            }
            return instance;
        }
    }

    /**
     * Receivers must register with LocalBroadcastManager for ACTION. They read the Bundle extra
     * first and then the message inside it.
     */
    private void doAlert(Context context, String msg) {
        Bundle bundle = new Bundle();
        bundle.putString(VALUE_KEY_EVERSAFE_MESS, msg);
        Intent intent = new Intent(EversafeService.ACTION);
        intent.putExtra(EversafeService.BUNDLE_KEY_EVERSAFE_MESS, bundle);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void setup(String baseUrl, String appId) {
        LogUtil.v(TAG, "Eversafe setup.");
        LogUtil.v(TAG, "Call EversafeHelper#initialize() with baseUrl = [" + baseUrl + "], appId = [" + appId + "],\n additionalInfo = [" + additionalInfo + "].");
        // The subscriber is set before initialize() is called, so it is already in place when
        // initialization starts.
        EversafeHelper.getInstance().setSubscriber(eversafeSubscriber);
        // Passes 600 as the seconds value for background maintenance.
        EversafeHelper.getInstance().setBackgroundMaintenanceSec(600);
        EversafeHelper.getInstance().initialize(baseUrl, appId, additionalInfo);
    }

    public void destroy() {
        // Logs the helper's current status before tearing it down.
        LogUtil.v(TAG, "Eversafe destroy: " + EversafeHelper.getInstance().getStatus().toString());
        EversafeHelper.getInstance().destroy();
    }

}
