/*
 * Wraps a JSONObject holding one detection entry. Both constructors stamp an id equal to the
 * lower-case hex MD5 of the "name" field and add a created_at timestamp when absent. Getters
 * return null or 0 for missing fields instead of throwing, and asJson returns the same object, so
 * edits through it change the entity.
 */
package kr.co.zalvevik.eversafe.antivirus;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class VirusEntity {
	
	public static class Field {
		public static final String method = "method";
		public static final String collection_name = "collection_name";
		
		public static final String id = "id";
		public static final String name = "name";
		public static final String level = "level";
		public static final String type = "type";
		
		public static final String created_at = "created_at";
	}
	
	/**
	 * The dashboard handler acts on add, add_force, delete and uninstall.
	 */
	public static class Method {
		public static final String ADD = "add";
		public static final String ADD_FORCE = "add_force";
		public static final String DELETE = "delete";
		public static final String UNINSTALL = "uninstall";
		public static final String SHOW = "show";
	}
	
	/**
	 * These values key both the dashboard's adapter map and VirusCollections.
	 */
	public static class CollectionName {
		public static final String e_threat = "threat";
		public static final String e_virus = "virus";
		public static final String e_white = "white";
	}
	
	/**
	 * 
	 * LEVEL_CRITICAL = 0
	 * LEVEL_WARNING  = 1
	 * 
	 */
	public static class Level {
		public static final int e_critical = 0;
		public static final int e_warning = 1;
	}
	
	/**
	 * 
	 * TYPE_INSTALLED_PACKAGENAME = 0
	 * TYPE_FILEPATH = 1
	 * 
	 */
	public static class Type {
		/**
		 * A getType() result of 0 when the field is missing reads as e_installed_packagename.
		 */
		public static final int e_installed_packagename = 0;
		public static final int e_filepath = 1;
	}

	private JSONObject json;

	/**
	 * The given object is not copied; initialize writes id and created_at into the caller's
	 * JSONObject.
	 */
	public VirusEntity(JSONObject json) {
		this.json = json;
		initialize(this.json);
	}
	
	/**
	 * Failures while filling the fields are ignored, and initialize still runs.
	 */
	public VirusEntity(String method, String collectionName, String name) {
		this.json = new JSONObject();
		
		try {
			this.json.put(VirusEntity.Field.method, method);
			this.json.put(VirusEntity.Field.collection_name, collectionName);
			this.json.put(VirusEntity.Field.name, name);
		} catch (Exception e) {}
		
		initialize(this.json);
	}
	
	/**
	 * Each byte plus 0x100 is printed in base 16 and its first digit dropped, giving two digits
	 * with a leading zero. For byte 0x0a: 10 + 256 = 266, "10a", then "0a". The text is encoded
	 * with the platform default charset, and an empty string comes back if anything throws, a null
	 * text included.
	 */
	private final String getMD5(String text) {
		String rtn = "";
		
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(text.getBytes());
			
			byte[] hashValue = md5.digest();
			
			StringBuffer sb = new StringBuffer();
			
			for (int i = 0; i < hashValue.length; i++) {
				sb.append(Integer.toString((hashValue[i]&0xff) + 0x100, 16).substring(1));
			}
			
			rtn = sb.toString();
		} catch (Exception e) {}
		
		return rtn;
	}
	
	/**
	 * The id is always recomputed from the name, replacing any id already in the JSON. If "name"
	 * is missing, getString throws first, so neither id nor created_at is set.
	 */
	private final void initialize(JSONObject json) {
		try {
			json.put(VirusEntity.Field.id, getMD5(json.getString(VirusEntity.Field.name)));
			
			if ( !json.has(VirusEntity.Field.created_at) ) {
				// Formats the device's local time at construction, with second precision.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				json.put(VirusEntity.Field.created_at, sdf.format(new Date()));
			}
		} catch (Exception e) {}
	}
	
	public final String getMethod() {
		
		try {
			return this.json.getString(VirusEntity.Field.method);
		} catch (JSONException e) {
			return null;
		}
	}
	
	public final void setMethod(String method) {
		try {
			this.json.put(VirusEntity.Field.method, method);
		} catch (JSONException e) {}
	}

	public final String getCollectionName() {
		try {
			return this.json.getString(VirusEntity.Field.collection_name);
		} catch (JSONException e) {
			return null;
		}
	}
	
	public final void setCollectionName(String collectionName) {
		try {
			this.json.put(VirusEntity.Field.collection_name, collectionName);
		} catch (JSONException e) {}
	}

	public final String getId() {
		try {
			return this.json.getString(VirusEntity.Field.id);
		} catch (JSONException e) {
			return null;
		}
	}
	
	public final String getName() {
		try {
			return this.json.getString(VirusEntity.Field.name);
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * A missing level returns 0, the value of Level.e_critical.
	 */
	public final int getLevel() {
		try {
			return this.json.getInt(VirusEntity.Field.level);
		} catch (JSONException e) {
			return 0;
		}
	}
	
	public final int getType() {
		try {
			return this.json.getInt(VirusEntity.Field.type);
			
		} catch (JSONException e) {
			return 0;
		}
	}
	
	public final String getCreatedAt() {
		try {
			return this.json.getString(VirusEntity.Field.created_at);
		} catch (JSONException e) {
			return null;
		}
	}
	
	public final JSONObject asJson() {
		return this.json;
	}
	
}
