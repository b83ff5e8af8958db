/*
 * Stores JSON entries as strings in a private SharedPreferences file whose name the constructor is
 * given, and reads them back as a raw map. Each write goes through commit, which writes
 * synchronously.
 */
package kr.co.zalvevik.eversafe.antivirus;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * Local persistable
 * 
 *
 */
public final class LocalPersistor {
	
	private final SharedPreferences pref;
	
	public LocalPersistor(Context context, String virusEntityLocalPersistor) {
		pref = context.getSharedPreferences(virusEntityLocalPersistor, Context.MODE_PRIVATE);
	}
	
	public final Map<String, ?> getAll() {
		return pref.getAll();
	}
	
	/**
	 * Stores the JSON's toString() form; saving again under the same key overwrites the earlier
	 * entry.
	 */
	public final void save(String key, JSONObject virusEntityJson) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, virusEntityJson.toString());
		editor.commit();
	}
	
	public final void remove(String key) {
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(key);
		editor.commit();
	}
	
	public final void removeAll() {
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}
	
}
