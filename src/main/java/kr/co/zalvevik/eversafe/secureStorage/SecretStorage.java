/*
 * Stores values in a private SharedPreferences file, encrypting each value with an AES-GCM key
 * held under one alias in the Android Keystore. Typed setters turn their value into a string and
 * pass it to setValue(String), which creates the key on first use, encrypts the value and writes
 * the ciphertext. Typed getters read through getStringValue, which decrypts the value and falls
 * back to the default on any failure. Preference keys are stored as given; only values are
 * encrypted. The Keystore entry and the preferences file are shared static state, so deleting the
 * key in clearAllValues leaves no stored ciphertext decryptable, and the next write creates a
 * fresh key.
 */
package kr.co.zalvevik.eversafe.secureStorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.UnrecoverableEntryException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * SecretStorage is a SharedPreferences wrapper that stores values encrypted
 * with an AES key kept in the Android Keystore.
 */
public final class SecretStorage
{
	/**
	 * Name of the preferences file; every read, write, listener registration and clear goes to
	 * this one file.
	 */
	private static final String KEY_SHARED_PREFERENCES_NAME = "EversafeSecretStorage";
	/**
	 * Suffix for the entry that holds a set's size, e.g. key "tags" gives "tags_count".
	 */
	private static final String KEY_SET_COUNT_POSTFIX = "_count";
	/**
	 * Alias of the single AES key in the Keystore; every encrypt and decrypt uses this entry.
	 */
	private static final String KEY_ALIAS = "EversafeSecretStorage";
	/**
	 * Provider name passed to both KeyStore.getInstance and KeyGenerator.getInstance, so the key
	 * is created and looked up in the same store.
	 */
	private static final String KEY_KEYSTORE_NAME = "AndroidKeyStore";

	/**
	 * AES/GCM/NoPadding: GCM needs no padding and authenticates the data, so an altered ciphertext
	 * makes doFinal throw during decryption. It must match the block mode and padding the key is
	 * generated with.
	 */
	private static final String KEY_TRANSFORMATION_ALGORITHM =
			KeyProperties.KEY_ALGORITHM_AES + "/" +
					KeyProperties.BLOCK_MODE_GCM + "/" +
					KeyProperties.ENCRYPTION_PADDING_NONE;

	/**
	 * Private constructor; the class is used only through its static methods.
	 */
	private SecretStorage() {
	}

	/**
	 * Central writer: it creates the Keystore key on the first write, encrypts the value and
	 * stores "ciphertext;iv" under the plain key. Storage uses apply(), so the in-memory
	 * preferences change at once and the disk write happens in the background.
	 */
	public static void setValue(Context context, String key, String value) throws Exception {
		Context appContext = context.getApplicationContext();
		if (!keyExists())
			generateKey(appContext);
		String encrypted = encryptMessage(appContext, value);
		if (!TextUtils.isEmpty(encrypted))
			setSecureValue(appContext, key, encrypted);
		else
			throw new Exception("Problem during Encryption");
	}

	public static void setValue(Context context, String key, boolean value) throws Exception {
		setValue(context, key, String.valueOf(value));
	}

	public static void setValue(Context context, String key, float value) throws Exception {
		setValue(context, key, String.valueOf(value));
	}

	public static void setValue(Context context, String key, long value) throws Exception {
		setValue(context, key, String.valueOf(value));
	}

	public static void setValue(Context context, String key, int value) throws Exception {
		setValue(context, key, String.valueOf(value));
	}

	/**
	 * Flattens a set into a count plus indexed entries: {"a","b"} under "tags" writes
	 * tags_count="2", tags_0 and tags_1, each encrypted separately. Indexes follow the set's
	 * iteration order. Entries at indexes beyond a smaller new count stay in the file but are not
	 * read by getStringSetValue.
	 */
	public static void setValue(Context context, String key, Set<String> values) throws Exception {
		setValue(context, key + KEY_SET_COUNT_POSTFIX, String.valueOf(values.size()));
		int index = 0;
		Iterator<String> it = values.iterator();
		while (it.hasNext()) {
			setValue(context, key + "_" + index, it.next());
			index++;
		}
	}

	/**
	 * Returns defValue when the key is absent or empty, or when decryption throws, for example
	 * after the Keystore key was deleted or the data was altered. Otherwise it returns the
	 * decrypted text.
	 */
	public static String getStringValue(Context context, String key, String defValue) {
		Context appContext = context.getApplicationContext();
		String val = getSecureValue(appContext, key);
		String decrypted = null;
		try {
			if (!TextUtils.isEmpty(val))
				decrypted = decryptMessage(appContext, val);

			return decrypted != null ? decrypted : defValue;
		} catch (Exception ex) {
			return defValue;
		}
	}

	/**
	 * Each typed getter passes its default through String.valueOf, so getStringValue can hand it
	 * back unchanged, and then parses the result.
	 */
	public static boolean getBooleanValue(Context context, String key, boolean defValue) {
		String s = getStringValue(context, key, String.valueOf(defValue));
		// Boolean.parseBoolean gives false for any text other than "true" in any letter case, so
		// this getter never throws on bad data.
		return Boolean.parseBoolean(s);
	}

	public static float getFloatValue(Context context, String key, float defValue) {
		String s = getStringValue(context, key, String.valueOf(defValue));
		// Reads back the String.valueOf form written by the float setter, e.g. 1.5f is stored as
		// "1.5".
		return Float.parseFloat(s);
	}

	public static long getLongValue(Context context, String key, long defValue) {
		String s = getStringValue(context, key, String.valueOf(defValue));
		return Long.parseLong(s);
	}

	public static int getIntValue(Context context, String key, int defValue) {
		String s = getStringValue(context, key, String.valueOf(defValue));
		// Example: getIntValue(ctx, "n", 5) with no entry gets "5" back and parses it to 5. Stored
		// text that is not an integer makes Integer.parseInt throw NumberFormatException.
		return Integer.parseInt(s);
	}

	public static Set<String> getStringSetValue(Context context, String key, Set<String> defValues) {
		// A default of -1 means no set is stored. The count is read like any other int, so the
		// count key is decrypted first.
		int count = getIntValue(context, key + KEY_SET_COUNT_POSTFIX, -1);
		if (count == -1) {
			return defValues;
		}

		// Each missing or undecryptable element becomes "", and equal strings collapse in the
		// HashSet, so the result can hold fewer than count items.
		Set<String> set = new HashSet(count);
		for (int i = 0; i < count; ++i) {
			set.add(getStringValue(context, key + "_" + i, ""));
		}
		return set;
	}

	/**
	 * True only when the preferences file has this exact key and the Keystore entry exists; any
	 * exception gives false. For a set, the stored key is key + "_count", not key itself.
	 */
	public static boolean contains(Context context, String key) {
		Context appContext = context.getApplicationContext();
		SharedPreferences sharedPrefs = appContext.getSharedPreferences(KEY_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		boolean isValid = true;
		try {
			isValid = sharedPrefs.contains(key);
			isValid = isValid && keyExists();
		} catch (Exception ex) {
			isValid = false;
		}
		return isValid;
	}

	/**
	 * Removes only the named entry; a set's count and elements are separate keys, each removed by
	 * its own call.
	 */
	public static void removeValue(Context context, String key) {
		Context appContext = context.getApplicationContext();
		removeSecureValue(appContext, key);
	}

	/**
	 * Deletes the Keystore key, then wipes the preferences file. Once the key is gone, old
	 * ciphertexts cannot be decrypted, and the next setValue generates a new key.
	 */
	public static void clearAllValues(Context context) throws Exception {
		Context appContext = context.getApplicationContext();
		if (keyExists()) {
			deleteKey(appContext);
		}
		clearAllSecureValues(appContext);
	}

	/**
	 * Listeners fire for this preferences file, so they see the plain key names, while the values
	 * stored there are ciphertexts.
	 */
	public static void registerOnSharedPreferenceChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
		Context appContext = context.getApplicationContext();
		SharedPreferences sharedPrefs = appContext.getSharedPreferences(KEY_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		sharedPrefs.registerOnSharedPreferenceChangeListener(listener);
	}

	public static void unregisterOnSharedPreferenceChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
		Context appContext = context.getApplicationContext();
		SharedPreferences sharedPrefs = appContext.getSharedPreferences(KEY_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener);
	}


	/**
	 * Writes the string exactly as given; callers pass the already encrypted "ciphertext;iv" form.
	 */
	private static void setSecureValue(Context context, String key, String value)
	{
		SharedPreferences sharedPrefs = context.getSharedPreferences(KEY_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(key, value).apply();
	}

	/**
	 * Returns null for a missing key, which getStringValue treats the same as an empty value.
	 */
	private static String getSecureValue(Context context, String key)
	{
		SharedPreferences sharedPrefs = context.getSharedPreferences(KEY_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return sharedPrefs.getString(key, null);
	}

	private static void removeSecureValue(Context context, String key)
	{
		SharedPreferences sharedPrefs = context.getSharedPreferences(KEY_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.remove(key).apply();
	}

	private static void clearAllSecureValues(Context context)
	{
		SharedPreferences sharedPrefs = context.getSharedPreferences(KEY_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.clear().apply();
	}

	// Encryption related methods
	static String encryptMessage(Context context, String message) throws Exception
	{
		// Calling init without parameters lets the cipher generate the IV, which getIV reads back
		// after doFinal. The output is Base64(ciphertext with GCM tag) + ";" + Base64(iv); ';'
		// never appears in Base64 text, so the split in decryptMessage finds the boundary.
		Cipher cipher = Cipher.getInstance(KEY_TRANSFORMATION_ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(context));

		// Encodes with the platform default charset, the same one new String uses in
		// decryptMessage.
		byte[] encodedBytes = cipher.doFinal(message.getBytes());
		byte[] ivs = cipher.getIV();
		return Base64.encodeToString(encodedBytes, Base64.DEFAULT) +
				";" + Base64.encodeToString(ivs, Base64.DEFAULT);
	}

	static String decryptMessage(Context context, String message) throws Exception
	{
		// messages[0] is the ciphertext and messages[1] is the IV. Input without ';' makes
		// messages[1] throw ArrayIndexOutOfBoundsException, which getStringValue turns into the
		// default.
		String[] messages = message.split(";");
		byte[] encrypted = Base64.decode(messages[0], Base64.DEFAULT);
		Cipher cipher = Cipher.getInstance(KEY_TRANSFORMATION_ALGORITHM);
		// Expects a 128-bit authentication tag; if the tag does not verify, doFinal throws
		// AEADBadTagException.
		AlgorithmParameterSpec spec = new GCMParameterSpec(128, Base64.decode(messages[1], Base64.DEFAULT));
		cipher.init(Cipher.DECRYPT_MODE, getSecretKey(context), spec);
		return new String(cipher.doFinal(encrypted));
	}

	/**
	 * Loads the Keystore on each call and reports whether an entry exists under the alias.
	 * KeyStoreException and UnrecoverableEntryException count as no key; any other exception
	 * propagates to the caller.
	 */
	static boolean keyExists() throws Exception
	{
		KeyStore keyStore = null;
		boolean isValid = false;
		try {
			keyStore = getKeyStoreInstance();
			isValid = keyStore.getEntry(KEY_ALIAS, null) != null;
		} catch (KeyStoreException | UnrecoverableEntryException e) {
		}
		return isValid;
	}

	/**
	 * Creates an AES key inside the Android Keystore for GCM with no padding, usable only through
	 * its alias. It returns early when the key already exists, so repeated calls do not replace
	 * it.
	 */
	static void generateKey(Context context) throws Exception
	{
		if (keyExists())
			return;

		KeyGenerator keyGenerator = KeyGenerator
				.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_KEYSTORE_NAME);
		keyGenerator.init(new KeyGenParameterSpec.Builder(
				KEY_ALIAS,
				KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.build());
		keyGenerator.generateKey();
	}

	/**
	 * Removes the alias when it is present and does nothing when there is no key.
	 */
	static void deleteKey(Context context) throws Exception
	{
		if (keyExists()) {
			KeyStore keyStore = getKeyStoreInstance();
			keyStore.deleteEntry(KEY_ALIAS);
		}
	}

	/**
	 * Throws when no key exists instead of returning null. The cast holds because generateKey only
	 * ever stores a secret key under this alias.
	 */
	private static SecretKey getSecretKey(Context context) throws Exception
	{
		if (!keyExists())
			throw new Exception("Key does not exist in Keystore");

		KeyStore keyStore = getKeyStoreInstance();
		KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
		return secretKeyEntry.getSecretKey();
	}

	private static KeyStore getKeyStoreInstance() throws Exception
	{
		// A KeyStore must be loaded before use; AndroidKeyStore takes null because it needs no
		// input stream or password.
		KeyStore keyStore = KeyStore.getInstance(KEY_KEYSTORE_NAME);
		keyStore.load(null);
		return keyStore;
	}
}
