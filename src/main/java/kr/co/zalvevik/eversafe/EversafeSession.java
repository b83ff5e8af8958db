/*
 * Holds the current and the decided session id, the token and the session timing; sessionTtl is in
 * seconds and sessionStartTime in milliseconds.
 */
package kr.co.zalvevik.eversafe;

import java.util.Calendar;

final class EversafeSession {

	private int     sessionTtl;
	private String  deciedSessionId;
	private String  sessionId;
	private long    sessionStartTime;
	private EversafeToken eversafeToken;

	final boolean changeSessionId() {
		// Copies the decided id into sessionId and returns true unless the two are already equal;
		// with both null it still returns true.
		if ( sessionId != null && sessionId.equals( deciedSessionId ) ) {
			return false;
		}

		sessionId = deciedSessionId;
		return true;
	}

	boolean isSessionExpired() {
		// With the start time still 0, as after construction, any current time is past the
		// 620-second default, so the session counts as expired.
		return ( Calendar.getInstance().getTimeInMillis() - sessionStartTime ) > sessionTtl * 1000;
	}

	void clear() {
		sessionId = null;
		deciedSessionId = null;
		eversafeToken = null;
	}

	EversafeSession() {
		this.sessionTtl = 620;
		this.sessionStartTime = 0;

	}

	String getDeciedSessionId() {
		return deciedSessionId;
	}

	final EversafeToken getEversafeToken() {
		return eversafeToken;
	}

	final String getSessionId() {
		return sessionId;
	}

	long getSessionStartTime() {
		return sessionStartTime;
	}

	int getSessionTtl() {
		return sessionTtl;
	}

	final void setDeciedSessionId( String deciedSessionId ) {
		this.deciedSessionId = deciedSessionId;
	}

	final void setEversafeToken( EversafeToken eversafeToken ) {
		this.eversafeToken = eversafeToken;
	}

	final void setSessionId( String sessionId ) {
		this.sessionId = sessionId;
	}

	final void setSessionStartTime( long sessionStartTime ) {
		this.sessionStartTime = sessionStartTime;
	}

	final void setSessionTtl( int sessionTtl ) {
		this.sessionTtl = sessionTtl;
	}
}
