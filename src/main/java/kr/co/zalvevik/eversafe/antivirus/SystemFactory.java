/*
 * Opens the system uninstall screen for a given package through ACTION_DELETE with a "package:"
 * URI. FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an activity.
 */
package kr.co.zalvevik.eversafe.antivirus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class SystemFactory {
	
	final Context context;
	
	protected SystemFactory(Context context) {
		this.context = context;
	}
	
	public final void uninstallPackage(String packageName) {
		Uri uri = Uri.parse("package:" + packageName);
    	Intent i = new Intent(Intent.ACTION_DELETE);
	    i.setData(uri);
	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

}
