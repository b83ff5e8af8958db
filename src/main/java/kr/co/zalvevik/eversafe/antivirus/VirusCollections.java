/*
 * Holds a two-level map from collection name to entity id to JSON object. getCollection creates a
 * missing collection on demand, so put, get and remove never meet a null map, and even a lookup of
 * an unknown name leaves an empty collection behind.
 */
package kr.co.zalvevik.eversafe.antivirus;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public final class VirusCollections {
	
	private final HashMap<String, HashMap<String, JSONObject>> collections = new HashMap<String, HashMap<String, JSONObject>>(); 
	
	public final void clear() {
		collections.clear();
	}
	
	public final void createCollection(String collectionName) {
		if (!collections.containsKey(collectionName)) {
			collections.put(collectionName, new HashMap<String, JSONObject>());
		}
	}
	
	/**
	 * Returns the live inner map, so changes made to it show up in later get and put calls.
	 */
	public final HashMap<String, JSONObject> getCollection(String collectionName) {
		
		if (!collections.containsKey(collectionName)) {
			collections.put(collectionName, new HashMap<String, JSONObject>());
		}
		
		return collections.get(collectionName);
	}
	
	public final void removeCollection(String collectionName) {
		if (collections.containsKey(collectionName)) {
			collections.remove(collectionName);
		}
	}
	
	/**
	 * A live view of the key set that follows later additions and removals.
	 */
	public final Set<String> collectionNames() {
		return collections.keySet();
	}
	
	public final void put(String collectionName, String entityId, JSONObject entity) {
		getCollection(collectionName).put(entityId, entity);
	}
	
	/**
	 * Returns null for an unknown id; the lookup still creates an empty collection for an unknown
	 * name.
	 */
	public final JSONObject get(String collectionName, String entityId) {
		HashMap<String, JSONObject> collection = getCollection(collectionName);
		if (collection.containsKey(entityId)) {
			return collection.get(entityId);
		} else {
			return null;
		}
	}
	
	public final void remove(String collectionName, String entityId) {
		HashMap<String, JSONObject> collection = getCollection(collectionName);
		if (collection.containsKey(entityId)) {
			collection.remove(entityId);
		}
	}
	
}
