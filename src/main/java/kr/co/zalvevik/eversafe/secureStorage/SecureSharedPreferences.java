/*
 * Wraps an Android SharedPreferences store so each key and value is held encrypted: getters
 * encrypt the requested key, look up the Base64 ciphertext, decrypt it and decode a typed byte
 * payload. Writes go through the nested Editor, which builds a payload of a type-id int followed
 * by the value bytes, encrypts key and payload through the shared SecureStorageCrypto, and records
 * the plain keys it changed. On commit or apply the Editor carries out any deferred clear, then
 * reports each changed key to the listeners registered on the outer object. The constructor also
 * runs a one-time rewrite of stored string entries, guarded by a plain "m_1597" flag.
 */
package kr.co.zalvevik.eversafe.secureStorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.util.Pair;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import kr.co.zalvevik.eversafe.secureStorage.crypto.SecureStorageCrypto;

/**
 * A wrapper to the SharedPreferences that automatically encrypts all data persisted, and decrypts all data retrieved.
 */
public final class SecureSharedPreferences implements SharedPreferences {

    /**
     * Sentinel written in place of a null key or a null string value; on read it is turned back
     * into null, so a stored string equal to it also reads as null.
     */
    private static final String NULL_VALUE = "__NULL__";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final SharedPreferences mSharedPreferences;
    /**
     * Copy-on-write list, so a listener may register or unregister while notifyListeners is
     * iterating without a ConcurrentModificationException.
     */
    private final List<OnSharedPreferenceChangeListener> mListeners;
    private final SecureStorageCrypto mSecureStorageCrypto;

    private SecureSharedPreferences(
            String name, SharedPreferences sharedPreferences, String password, Context context) throws GeneralSecureStorageException {
        mSharedPreferences = sharedPreferences;
        mListeners = new CopyOnWriteArrayList<>();
        mSecureStorageCrypto = new SecureStorageCrypto(password);

        // Prefixing with an empty string turns a null Android ID into the text "null" rather than
        // passing null.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        mSecureStorageCrypto.isValidDeviceId("" + androidId);


        // The migration flag is stored unencrypted under a plain key; getAll skips it through its
        // "m_" prefix check.
        boolean migrated = mSharedPreferences.getBoolean("m_1597", false);

        // One-time migration: rewrite all string entries with whitespace stripped
        if (!migrated ){
            Map<String, ?> map = mSharedPreferences.getAll();
            Map<String, String> strippedEntries = new HashMap<String, String>();

            for (Map.Entry<String, ?> entry : map.entrySet()) {
                String key = entry.getKey();

                if ( entry.getValue() instanceof String){
                    String value = (String) entry.getValue();
                    // Whitespace is removed from both key and value, e.g. "a b\n" becomes "ab"; if
                    // two keys collapse to the same text, the one seen later in iteration wins.
                    strippedEntries.put(key.replaceAll("\\s+", ""), value.replaceAll("\\s+", "") );
                }
            }

            // Clearing first drops the old whitespace-containing keys; entries whose value is not
            // a String are not written back.
            SharedPreferences.Editor editor = mSharedPreferences.edit().clear();
            for (Map.Entry<String, String> entry : strippedEntries.entrySet()) {
                editor.putString(entry.getKey(), entry.getValue());
            }
            editor.putBoolean("m_1597", true);
            // commit is synchronous, so the rewrite and its flag are on disk before the
            // constructor returns.
            editor.commit();
        }

    }

    /**
     * Creates an instance of the wrapper to SharedPreferences to encrypt and decrypt all data retrieved.
     *
     * @param name Name of the preferences file.
     * @param context Context to access the file.
     * @param password Value used to set up the encryption.
     * @return an SharedPreferences object.
     */
    public static SharedPreferences create(String name, Context context, String password) throws GeneralSecureStorageException {

        // MODE_PRIVATE keeps the backing file readable only by this app.
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);

        return new SecureSharedPreferences(name, sp, password, context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> decryptedMap = new HashMap<String, Object>();


        for (Map.Entry<String, ?> entry : mSharedPreferences.getAll().entrySet()) {
            // Standard Base64 has no '_' character, so no encrypted key can start with "m_"; only
            // plain marker keys such as the migration flag are skipped.
            if ( entry.getKey().startsWith("m_") ) continue;


            // The plain key is re-encrypted inside getDecryptedObject, so this lookup relies on
            // encryptKey giving the same output for the same key every time.
            String key = decryptKey(entry.getKey());
            decryptedMap.put(key, getDecryptedObject(key));
        }
        return decryptedMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getString(String key, String defaultValue) {
        Object v = getDecryptedObject(key);
        // A stored value of another type yields the default rather than a ClassCastException.
        return v != null && v instanceof String ? (String) v : defaultValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        Object v = getDecryptedObject(key);
        Set<String> stringSet = v instanceof Set ? (Set<String>) v : new HashSet<String>();
        // A missing, non-set or empty set all yield the default; a set written as null also lands
        // here, since it decodes to null.
        return stringSet.size() > 0 ? stringSet : defaultValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getInt(String key, int defaultValue) {
        Object v = getDecryptedObject(key);
        return v != null && v instanceof Integer ? (int) v : defaultValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLong(String key, long defaultValue) {
        Object v = getDecryptedObject(key);
        return v != null && v instanceof Long ? (long) v : defaultValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getFloat(String key, float defaultValue) {
        Object v = getDecryptedObject(key);
        return v != null && v instanceof Float ? (float) v : defaultValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        Object v = getDecryptedObject(key);
        return v != null && v instanceof Boolean ? (boolean) v : defaultValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(String key) {
        String encryptedKey = encryptKey(key);
        // Only the encrypted form of the key is checked, so plain-key entries are not seen.
        return mSharedPreferences.contains(encryptedKey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SharedPreferences.Editor edit() {
        // Each call gets a fresh Editor with its own change list and clear flag over a fresh
        // wrapped editor.
        return new SecureSharedPreferences.Editor(this, mSharedPreferences.edit());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        mListeners.add(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        mListeners.remove(listener);
    }

    private Object getDecryptedObject(String key) {

        try {
            // A null key is looked up under the same sentinel that putEncryptedObject stores it
            // under.
            key = key == null ? NULL_VALUE : key;
            String encryptedKey = encryptKey(key);
            String encryptedObject = mSharedPreferences.getString(encryptedKey, null);

            if (encryptedObject != null) {
                // Stored values are Base64 text of the ciphertext; decoding then decrypting gives
                // the typed payload written by the Editor.
                ByteBuffer byteBuffer = ByteBuffer.wrap(decrypt(Base64.decode(encryptedObject, Base64.NO_WRAP)));
                ((Buffer) byteBuffer).position(0);
                // The first four bytes (big-endian, ByteBuffer's default) are the EncryptedType id
                // chosen by the matching put method.
                EncryptedType encryptedType = EncryptedType.fromId(byteBuffer.getInt());
                switch (encryptedType) {
                    case STRING:
                        // A string payload is the type id, a length int, then that many UTF-8
                        // bytes; "hi" is 4 + 4 + 2 = 10 bytes.
                        int size = byteBuffer.getInt();
                        ByteBuffer stringByteBuffer = byteBuffer.slice();
                        ((Buffer) byteBuffer).limit(size);
                        String value = UTF_8.decode(stringByteBuffer).toString();
                        // Maps the sentinel written by putString for null back to null.
                        return value.equals(NULL_VALUE) ? null : value;

                    case INT:
                        return byteBuffer.getInt();

                    case LONG:
                        return byteBuffer.getLong();

                    case FLOAT:
                        return byteBuffer.getFloat();

                    case BOOLEAN:
                        return byteBuffer.get() != 0;

                    case STRING_SET:
                        Set<String> stringSet = new HashSet<>();

                        while (byteBuffer.hasRemaining()) {
                            // Each set element is a length int then its UTF-8 bytes; the slice is
                            // limited to that length and the outer buffer skipped past it, so
                            // {"a","bc"} reads 1 then "a", 2 then "bc".
                            size = byteBuffer.getInt();
                            stringByteBuffer = byteBuffer.slice();
                            ((Buffer) stringByteBuffer).limit(size);
                            ((Buffer) byteBuffer).position(byteBuffer.position() + size);
                            stringSet.add(UTF_8.decode(stringByteBuffer).toString());
                        }

                        // A set holding only the sentinel is how putStringSet writes a null set.
                        if (stringSet.size() == 1 && stringSet.contains(NULL_VALUE)) {
                            return null;
                        }

                        return stringSet;
                }
            }
        } catch (GeneralSecureStorageException ex) {
            // Crypto failures surface as an unchecked SecurityException, since the
            // SharedPreferences getters cannot declare the checked exception.
            throw new SecurityException("Could not decrypt value.");
        }

        // Reached when no entry exists under the encrypted key.
        return null;
    }

    private String encryptKey(final String key) {
        try {
            String sKey = key == null ? NULL_VALUE : key;
            // NO_WRAP keeps the encoded key on a single line with no newline characters.
            return Base64.encodeToString(mSecureStorageCrypto.encryptKey(sKey.getBytes(UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecureStorageException ex) {
            throw new SecurityException("Could not encrypt key.");
        }
    }

    private String decryptKey(String encryptedKey) {
        try {
            byte[] key = mSecureStorageCrypto.decryptKey(encryptedKey);
            String sKey = new String(key, UTF_8);

            // The sentinel decrypts back to a null key, which getAll then puts into its map as
            // null.
            return sKey.equals(NULL_VALUE) ? null : sKey;
        } catch (GeneralSecureStorageException ex) {
            throw new SecurityException("Could not decryptKey.");
        }
    }

    /**
     * Returns the encrypted key as first and the Base64 ciphertext of the already-typed payload as
     * second, ready for the wrapped editor's putString.
     */
    private Pair<String, String> encryptKeyValuePair(String key, byte[] value) throws GeneralSecureStorageException {
        String encryptedKey = encryptKey(key);
        byte[] encryptedValue = encrypt(value);
        String baseValue = Base64.encodeToString(encryptedValue, Base64.NO_WRAP);

        return new Pair<String, String>(encryptedKey, baseValue);
    }

    /**
     * Both helpers pass straight through to the shared SecureStorageCrypto, so reads and writes
     * use the same password-derived setup.
     */
    private byte[] encrypt(byte[] value) throws GeneralSecureStorageException {
        return mSecureStorageCrypto.encrypt(value);
    }

    private byte[] decrypt(byte[] encrypted) throws GeneralSecureStorageException {
        return mSecureStorageCrypto.decrypt(encrypted);
    }

    /**
     * Collects encrypted writes in the wrapped editor and tracks the plain keys touched, so clear
     * can spare them and listeners can be told about them.
     */
    private static final class Editor implements SharedPreferences.Editor {

        /**
         * Byte widths of the payload fields: 4 for int and float, 1 for byte, 8 for long.
         */
        private static final int INTEGER_BYTES = Integer.SIZE >> 3;
        private static final int BYTE_BYTES = Byte.SIZE >> 3;
        private static final int LONG_BYTES = Long.SIZE >> 3;
        private static final int FLOAT_BYTES = Float.SIZE >> 3;

        private final SharedPreferences.Editor mEditor;
        /**
         * Plain keys put or removed since the last commit or apply; it may hold null when a null
         * key was written.
         */
        private final List<String> mKeysChanged;
        private final SecureSharedPreferences mSecureSharedPreferences;
        /**
         * clear only sets this flag; removal happens at commit time, and getAndSet there resets it
         * so one clear acts once.
         */
        private AtomicBoolean mClearRequested = new AtomicBoolean(false);

        Editor(SecureSharedPreferences secureSharedPreferences, SharedPreferences.Editor editor) {
            mSecureSharedPreferences = secureSharedPreferences;
            mEditor = editor;
            mKeysChanged = new CopyOnWriteArrayList<>();
        }

        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            // Null is written as the sentinel so it can be told apart from a missing entry.
            value = value == null ? NULL_VALUE : value;
            byte[] bytes = value.getBytes(UTF_8);
            int size = bytes.length;
            // Type id, length and bytes: e.g. "abc" needs 4 + 4 + 3 = 11 bytes.
            int bufferSize = INTEGER_BYTES + INTEGER_BYTES + size;
            ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
            byteBuffer.putInt(EncryptedType.STRING.getId());
            byteBuffer.putInt(size);
            byteBuffer.put(bytes);

            putEncryptedObject(key, byteBuffer.array());

            return this;
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, Set<String> stringSet) {

            // A null set is stored as a one-element set holding the sentinel, decoded back to null
            // on read.
            if (stringSet == null) {
                stringSet = new HashSet<String>();
                stringSet.add(NULL_VALUE);
            }

            int sSize = stringSet.size();
            List<byte[]> listBytes = new ArrayList<>(sSize);
            // Type id plus one length int per element, then the element bytes are added in the
            // loop; {"a","bc"} totals 4 + 8 + 3 = 15.
            int bufferSize = INTEGER_BYTES + (INTEGER_BYTES * stringSet.size());

            for (String element : stringSet) {
                byte[] bytes = element.getBytes(UTF_8);
                listBytes.add(bytes);
                bufferSize += bytes.length;
            }

            ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
            byteBuffer.putInt(EncryptedType.STRING_SET.getId());

            for (byte[] bytes : listBytes) {
                byteBuffer.putInt(bytes.length);
                byteBuffer.put(bytes);
            }

            putEncryptedObject(key, byteBuffer.array());

            return this;
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            // Type id and value: 8 bytes.
            ByteBuffer byteBuffer = ByteBuffer.allocate(INTEGER_BYTES + INTEGER_BYTES);
            byteBuffer.putInt(EncryptedType.INT.getId());
            byteBuffer.putInt(value);

            putEncryptedObject(key, byteBuffer.array());

            return this;
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            // Type id and long value: 12 bytes.
            ByteBuffer byteBuffer = ByteBuffer.allocate(INTEGER_BYTES + LONG_BYTES);
            byteBuffer.putInt(EncryptedType.LONG.getId());
            byteBuffer.putLong(value);

            putEncryptedObject(key, byteBuffer.array());

            return this;
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            // Type id and float value: 8 bytes.
            ByteBuffer byteBuffer = ByteBuffer.allocate(INTEGER_BYTES + FLOAT_BYTES);
            byteBuffer.putInt(EncryptedType.FLOAT.getId());
            byteBuffer.putFloat(value);

            putEncryptedObject(key, byteBuffer.array());

            return this;
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            // Type id and a single 0 or 1 byte: 5 bytes.
            ByteBuffer byteBuffer = ByteBuffer.allocate(INTEGER_BYTES + BYTE_BYTES);
            byteBuffer.putInt(EncryptedType.BOOLEAN.getId());
            byteBuffer.put(value ? (byte) 1 : (byte) 0);

            putEncryptedObject(key, byteBuffer.array());
            return this;
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            // Removes both the encrypted form and the plain form, covering entries written either
            // way.
            mEditor.remove(mSecureSharedPreferences.encryptKey(key));
            mEditor.remove(key);
            mKeysChanged.add(key);
            return this;
        }

        @Override
        public SharedPreferences.Editor clear() {
            mClearRequested.set(true);
            return this;
        }

        @Override
        public boolean commit() {
            // If clear was previously called, then remove all registered preferences
            if (mClearRequested.getAndSet(false)) {
                // getAll returns decrypted keys and omits "m_" markers, so the migration flag
                // survives a clear.
                Map<String, ?> allKeys = mSecureSharedPreferences.getAll();
                for (String key : allKeys.keySet()) {
                    // Keys put or removed in this editor keep that change. getAll returns plain
                    // keys, so each one is removed in both encrypted and plain form.
                    if (!mKeysChanged.contains(key)) {
                        mEditor.remove(mSecureSharedPreferences.encryptKey(key));
                        mEditor.remove(key);
                    }
                }
            }

            try {
                // finally makes listeners hear about the changed keys even if the commit returns
                // false or throws, and empties the change list either way.
                return mEditor.commit();
            } finally {
                notifyListeners();
                mKeysChanged.clear();
            }
        }

        @Override
        public void apply() {
            // A requested clear is carried out as commit carries it out.
            if (mClearRequested.get()) {
                // commit performs the clear synchronously and also notifies and resets the change
                // list, so nothing more is done here.
                commit();
                return;
            }
            mEditor.apply();
            // Listeners are told at once, while the write started by apply may still be pending.
            notifyListeners();
            mKeysChanged.clear();
        }

        private void putEncryptedObject(String key, byte[] value) {
            try {
                // The key is recorded before the null mapping, so listeners receive null rather
                // than the sentinel for a null key.
                mKeysChanged.add(key);
                key = key == null ? NULL_VALUE : key;

                Pair<String, String> encrypted = mSecureSharedPreferences.encryptKeyValuePair(key, value);
                mEditor.putString(encrypted.first, encrypted.second);
            } catch (GeneralSecureStorageException ex) {
                throw new SecurityException("Could not encrypt");
            }
        }

        private void notifyListeners() {
            // Each listener receives every changed key, in the order the keys were changed; a key
            // changed twice is reported twice.
            for (OnSharedPreferenceChangeListener listener : mSecureSharedPreferences.mListeners) {
                for (String key : mKeysChanged) {
                    listener.onSharedPreferenceChanged(mSecureSharedPreferences, key);
                }
            }
        }
    }

    /**
     * The id is the first int of every stored payload, so changing an id would make existing
     * entries decode as a different type.
     */
    private enum EncryptedType {
        STRING(0),
        STRING_SET(1),
        INT(2),
        LONG(3),
        FLOAT(4),
        BOOLEAN(5);

        private final int mId;

        EncryptedType(int id) {
            mId = id;
        }

        /**
         * Unknown ids yield null.
         */
        public static EncryptedType fromId(int id) {
            switch (id) {
                case 0:
                    return STRING;
                case 1:
                    return STRING_SET;
                case 2:
                    return INT;
                case 3:
                    return LONG;
                case 4:
                    return FLOAT;
                case 5:
                    return BOOLEAN;
                default:
                    return null;
            }
        }

        public int getId() {
            return mId;
        }
    }
}
