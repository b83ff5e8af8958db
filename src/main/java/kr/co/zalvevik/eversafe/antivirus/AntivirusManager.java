/*
 * Keeps in-memory collections of virus, white and threat entries keyed by id, and applies commands
 * that arrive as JSON. A single instance is made by create and fetched by getInstance, and its
 * constructor reloads whitelist entries from a local store. handleMessage either registers a
 * Handler, which then receives every stored entry and every later change as a message with what 0,
 * or turns a command into a VirusEntity and routes it by its method to add, delete, uninstall,
 * add_force or show. Whitelisted ids block ordinary adds, and only white entries are persisted.
 */
package kr.co.zalvevik.eversafe.antivirus;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.Map;

import org.json.JSONObject;

public final class AntivirusManager 
{
	private class CollectionName
	{
		public static final String e_virus="virus";
		public static final String e_white="white";
		public static final String e_threat="threat";
	}
	
	private static final String WHITE_PERSISTOR_NAME = "eversafe_white_persistor";
	
	private static final String NOTIFICATION_TITLE = "Eversafe Anti-virus";
	
	final private String notificationTitle;
	final private SystemFactory systemFactory;

	private final VirusCollections collections = new VirusCollections();
	private Handler observableHandler = null;

	private final LocalPersistor whitePersistor;

	public Context context;

	private static AntivirusManager antivirusManager;
	/**
	 * Creation is locked on the class, so concurrent calls produce one instance; later calls
	 * ignore their arguments.
	 */
	public static void create(Context con,String appid) {
		synchronized(AntivirusManager.class) {
			if(antivirusManager==null) {
				antivirusManager = new AntivirusManager(con,appid);
			}
		}
	}
	AntivirusManager(Context con,String appid) {
		context = con;
		whitePersistor = new LocalPersistor(context, WHITE_PERSISTOR_NAME);
		systemFactory = new SystemFactory(context);
		notificationTitle = NOTIFICATION_TITLE;


		synchronized (this) {

			try {
				
				// Stored values that are strings are parsed as JSON into the white collection; a
				// parse failure ends the loop and leaves the remaining entries unloaded.
				Map<String, ?> allEntries = whitePersistor.getAll();
			    for (String  key : allEntries.keySet()) {
			        Object value = allEntries.get(key);
			        if (value instanceof String) {
			        	collections.put(CollectionName.e_white,  key, new JSONObject((String)value));
			        }

			    }
			} catch (Exception ex) { }
			    
		}
			
		
	}
	

	/** used for delivering JSONObject of virus information to calling application
	* @param observe
	*	If the argument is null, no more messages are delivered. Otherwise, declaration of Handler object is required. 
	* in order to get JSONObject from Message.obj object, if the message.what value is 0. 
	*/
	public final synchronized void handleMessage(final Object observe) 
	{
		try {
			// Passing null stops delivery; any type other than Handler, String or JSONObject is
			// ignored, and exceptions such as bad JSON are swallowed.
			if (observe == null) {
				observableHandler = null;
			} else if (observe instanceof Handler) {
				observableHandler = (Handler)observe;

				// A new Handler first receives all current entries, so it starts in step with the
				// collections.
				for (final String collectionName : collections.collectionNames()) {
					for (final JSONObject entity : collections.getCollection(collectionName).values()) {
						observableHandler.sendMessage(observableHandler.obtainMessage(0, entity));
					}
				}

			} else if (observe instanceof String || observe instanceof JSONObject) {
				final JSONObject json = (observe instanceof String) ? new JSONObject((String)observe) : (JSONObject)observe;
				final VirusEntity entity = new VirusEntity(json);

				final String method = entity.getMethod();
				// Method names other than the five handled here do nothing.
				if ("add".equals(method)) {
					add(entity);
				} else if ("delete".equals(method)) {
					delete(entity);
				} else if ("uninstall".equals(method)) {
					uninstall(entity);
				} else if ("add_force".equals(method)) {
					addForce(entity);
				}else if ("show".equals(method)) {
					show(entity);
				}
            }
		} catch (Exception ex) { }
	}
	
	final private void add(final VirusEntity pVirusEntity) {
		final String collectionName = pVirusEntity.getCollectionName();
		final String id = pVirusEntity.getId();

		// An id already in the white collection is never added anywhere by this path.
		if (collections.get(CollectionName.e_white, id) != null) return;

		// Adding to white first deletes the same id from virus, which notifies the handler; if the
		// id is not in virus, the whole add stops here and nothing is whitelisted.
		if (CollectionName.e_white.equals(collectionName)) {
			final JSONObject json = collections.get(CollectionName.e_virus, id);
			if (json == null) return;

			final VirusEntity virusEntity = new VirusEntity(json);
			virusEntity.setMethod("delete");
			virusEntity.setCollectionName(CollectionName.e_virus);

			delete(virusEntity);
		}

		final JSONObject jsonObject = collections.get(collectionName, id);
		// Duplicate ids are ignored; a new entry is stored, reported and, for white, saved so that
		// the constructor can reload it.
		if (jsonObject == null) {
			collections.put(collectionName, id, pVirusEntity.asJson());

			if (observableHandler != null)
				observableHandler.sendMessage(observableHandler.obtainMessage(0, pVirusEntity.asJson()));

			if (CollectionName.e_white.equals(collectionName))
				whitePersistor.save(id, pVirusEntity.asJson());
		}
	}
	/**
	 * Unlike add, this skips the whitelist check and never persists.
	 */
	private final void addForce(final VirusEntity pVirusEntity) {
		final String collectionName = pVirusEntity.getCollectionName();
		final String id = pVirusEntity.getId();

		final JSONObject jsonObject = collections.get(collectionName, id);
		if (jsonObject == null) {
			collections.put(collectionName, id, pVirusEntity.asJson());

			if (observableHandler != null)
				observableHandler.sendMessage(observableHandler.obtainMessage(0, pVirusEntity.asJson()));
		}
	}

	final private void show(final VirusEntity pVirusEntity) {
		try {
			// Opens the dashboard only while at least one virus entry exists;
			// FLAG_ACTIVITY_NEW_TASK allows starting it from a non-activity context.
			if (collections.getCollection(CollectionName.e_virus).size()>0){
				Intent i = new Intent(context, EversafeDashboardActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		} catch (Exception e) {
		}

	}
	
	final private void delete(final VirusEntity pVirusEntity) {
		final String collectionName = pVirusEntity.getCollectionName();
		final String id = pVirusEntity.getId();

		final JSONObject jsonObject = collections.get(collectionName, id);
		// Only an existing entry is removed and reported; the message carries the entity passed in
		// here, not the stored JSON.
		if (jsonObject != null) {
			collections.remove(collectionName, id);
			if (observableHandler != null)
				observableHandler.sendMessage(observableHandler.obtainMessage(0, pVirusEntity.asJson()));

			if (CollectionName.e_white.equals(collectionName))
				whitePersistor.remove(id);
		}
	}
	
	/** To remove a specified target as UNINSTALL.
	 * @param entity
	 */
	final private void uninstall(final VirusEntity entity) {

		// The package uninstall runs even if the entry was not in the collection, as long as the
		// type is an installed package name.
		delete(entity);


		if (entity.getType() == VirusEntity.Type.e_installed_packagename)
			systemFactory.uninstallPackage(entity.getName());

	}


	/**
	 * Returns null until create has run.
	 */
	public static AntivirusManager getInstance() {
		return antivirusManager;
	}
}
