/*
 * Routes threats and errors to a PresentationLayer obtained from PresentaionFactory. It passes
 * along the isExitApp flag set at construction, so the layer decides whether to start its delayed
 * exit step. The session, state and warning callbacks do nothing.
 */
package kr.co.zalvevik.eversafe.subscriber.impl;

import android.content.Context;

import java.util.ArrayList;

import kr.co.zalvevik.eversafe.EversafeThreat;
import kr.co.zalvevik.eversafe.log.EversafeLog;
import kr.co.zalvevik.eversafe.subscriber.EversafeSubscriber;
import kr.co.zalvevik.eversafe.subscriber.PresentationLayer;

public final class DefaultEversafeSubscriberImpl implements EversafeSubscriber {
	
	static final String TAG = DefaultEversafeSubscriberImpl.class.getSimpleName();
	
	final Context context;
	final PresentationLayer presentationLayer;
	private EversafeState state = null;
	private boolean isExitApp;

	public DefaultEversafeSubscriberImpl(Context context, boolean isExitApp) {
		this.context = context;
		this.isExitApp = isExitApp;
		this.presentationLayer = new PresentaionFactory().getPresentationLayer();
		EversafeLog.i(TAG, "exit App : " + isExitApp);
	}
	
	/**
	 * The whole list goes to the layer, which displays only the first threat. If isExitApp is set,
	 * it still schedules the exit step when the list is null or empty.
	 */
	@Override
	public void onEversafeThreatFound(ArrayList<EversafeThreat> aThreatList) {

		this.presentationLayer.show(this.context, aThreatList, this.isExitApp);
	}

	/**
	 * Joins the code and the message with a colon. For example, code "INTERNAL" and message "load
	 * failed" are shown as "INTERNAL: load failed".
	 */
	@Override
	public void onEversafeError(String aErrCode, String aErrMsg) {

		this.presentationLayer.show(this.context, aErrCode + ": " + aErrMsg, this.isExitApp);
	}

	@Override
	public void onEversafeError(String aErrorMessage) {

		this.presentationLayer.show(this.context, aErrorMessage, this.isExitApp);
	}

	@Override
	public void onEversafeSessionIdChanged(String sessionId) {

	}

	@Override
	public void onEversafeSessionTokenChanged(String sessionToken) {

	}

	@Override
	public void onEversafeStateChanged(EversafeState state) {

	}

	@Override
	public void onEversafeWarning(String warningMessage) {

	}
	
}
