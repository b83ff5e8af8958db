/*
 * Defines the callbacks a subscriber receives: errors with or without a code, session id and token
 * changes, state changes, found threats and warnings. ErrorCode holds the code strings, whose
 * values use hyphens where the constant names use underscores. EversafeState lists the states
 * passed to onEversafeStateChanged.
 */
package kr.co.zalvevik.eversafe.subscriber;

import java.util.ArrayList;

import kr.co.zalvevik.eversafe.EversafeThreat;

public interface EversafeSubscriber {
	
	public final static class ErrorCode {
		public static final String UNSPECIFIED = "UNSPECIFIED";
		public static final String LOSS = "LOSS";
		public static final String INTERNAL = "INTERNAL";
		public static final String BLACK_DEVICE = "BLACK-DEVICE";
		public static final String NON_REGISTERED = "NON-REGISTERED";
		public static final String INITIALIZE_TIMEOUT = "INITIALIZE-TIMEOUT";
		public static final String MODULE_LOADING_ERROR = "MODULE-LOADING-ERROR";
	}
	
	enum EversafeState {
		e_READY,
		e_INITIALING,
		e_INITIALIZED,
		e_AUTHORIZED,
		e_LAUNCHING,
		e_LAUNCHED,
		e_TERMINATED,
		e_KEY_EXCHANGED,
		e_BYPASS
	}

	void onEversafeError(String aErrorMessage);
	void onEversafeError(String aErrCode, String aErrMsg);
	void onEversafeSessionIdChanged(String sessionId);
	void onEversafeSessionTokenChanged(String sessionToken);
	void onEversafeStateChanged(EversafeState state);
	void onEversafeThreatFound(ArrayList<EversafeThreat> aThreatList);
	void onEversafeWarning(String warningMessage);
}
