/*
 * Supplies the on-screen reaction to threats and errors. getPresentationLayer returns a new
 * anonymous layer that shows a long Toast and, when asked, calls delay_exit. After 3.5 seconds,
 * delay_exit posts a notify message to the main thread for EversafeHelper. exit is a separate,
 * immediate path that opens the home screen and ends the process.
 */
package kr.co.zalvevik.eversafe.subscriber.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kr.co.zalvevik.eversafe.EversafeHelper;
import kr.co.zalvevik.eversafe.EversafeThreat;
import kr.co.zalvevik.eversafe.log.EversafeLog;
import kr.co.zalvevik.eversafe.subscriber.PresentationLayer;

import org.json.JSONObject;

public class PresentaionFactory {

	private static final String TAG = PresentaionFactory.class.getSimpleName();
	
	public PresentaionFactory() {
	}

	/**
	 * System.exit sits in finally, so the process ends even if launching the home screen throws.
	 */
	public static final void exit(Context context) {
		try {
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivities(new Intent[] { startMain });
		} catch (Exception ex) {
		} finally {
			System.exit(0);
		}
	}

	public static final void delay_exit(Context context){
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		// The work is posted to the main looper so that option runs on the UI thread. Any failure
		// while building or sending the message is dropped.
		executor.schedule(() -> new Handler( Looper.getMainLooper()).post(() -> {
			try{
				JSONObject msg = new JSONObject();
				msg.put("method", "notify");
				msg.put("collection_name", "osThreat");
				msg.put("name", "killme");
				EversafeHelper.getInstance().option(msg);
			}catch(Exception e){
			}
		}), 3500, TimeUnit.MILLISECONDS);
		// The scheduled exit still runs; the thread ends after it.
		executor.shutdown();
	}

	public PresentationLayer getPresentationLayer() {
		return new PresentationLayer() {

			// Shows the first threat's code and description joined by a hyphen. A null or empty
			// list shows nothing, and an exception from the threat accessors is swallowed.
			@Override
			public void show(Context context, ArrayList<EversafeThreat> aThreatList){
				try{
					if (aThreatList != null && aThreatList.size() > 0) {
						show(context, aThreatList.get(0).getCode() + "-" + aThreatList.get(0).getLocalizedDescription());
					}
				}catch(Exception e){
				}
			}

			@Override
			public void show(Context context, String aErrMessage) {
				Toast.makeText(context, aErrMessage, Toast.LENGTH_LONG).show();
			}

			// Shows only the first threat's description. The exit check sits outside the try, so
			// it runs whatever the list holds, including null or empty.
			@Override
			public void show(Context context, ArrayList<EversafeThreat> aThreatList, boolean isExitApp) {
				try{
					if (aThreatList != null && aThreatList.size() > 0) {
						show(context, aThreatList.get(0).getLocalizedDescription());
					}
				}catch(Exception e){
				}

				if (isExitApp) {
					EversafeLog.i("exit ", "EversafeThreat");
					PresentaionFactory.delay_exit(context);
				}
			}

			@Override
			public void show(Context context, String aErrMessage, boolean isExitApp) {
				Toast.makeText(context, aErrMessage, Toast.LENGTH_LONG).show();
				EversafeLog.i("show ", aErrMessage);

				if (isExitApp) {
					EversafeLog.i("exit ", aErrMessage);
					PresentaionFactory.delay_exit(context);
				}
			}
		};
	}
}
