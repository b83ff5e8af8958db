package kr.co.zalvevik.eversafe.subscriber;

import android.content.Context;

import java.util.ArrayList;

import kr.co.zalvevik.eversafe.EversafeThreat;

/**
 * Shows threats and error messages to the user for the default subscriber.
 */
public interface PresentationLayer {
	void show(Context context, ArrayList<EversafeThreat> aThreatList);

	void show(Context context, String aErrMessage);

	/**
	 * @param isExitApp also exit the app after showing
	 */
	void show(Context context, ArrayList<EversafeThreat> aThreatList, boolean isExitApp);

	/**
	 * @param isExitApp also exit the app after showing
	 */
	void show(Context context, String aErrMessage, boolean isExitApp);
}
