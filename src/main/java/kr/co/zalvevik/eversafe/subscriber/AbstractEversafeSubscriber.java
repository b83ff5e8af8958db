/*
 * Gives subscribers a base that holds a Context and supplies empty handlers, so a subclass must
 * implement only the coded error callback and the threat callback.
 */
package kr.co.zalvevik.eversafe.subscriber;

import android.content.Context;

import java.util.ArrayList;

import kr.co.zalvevik.eversafe.EversafeHelper;
import kr.co.zalvevik.eversafe.EversafeThreat;

public abstract class AbstractEversafeSubscriber implements EversafeSubscriber {
	
	private Context context = null;
	
	/**
	 * Takes the application context from the EversafeHelper singleton. If that lookup throws,
	 * context stays null, and getContext then returns null.
	 */
	public AbstractEversafeSubscriber() {
		try {
			this.context = EversafeHelper.getInstance().getApplicationContext();
		} catch(Exception e) {
		}
	}

	public AbstractEversafeSubscriber(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return this.context;
	}

	@Override
	public void onEversafeError(String aErrorMessage) {
	}
	
	@Override
	public abstract void onEversafeError(String aErrCode, String aErrMsg);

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
	public abstract void onEversafeThreatFound(ArrayList<EversafeThreat> aThreatList);

	@Override
	public void onEversafeWarning(String warningMessage) {
	}
}
