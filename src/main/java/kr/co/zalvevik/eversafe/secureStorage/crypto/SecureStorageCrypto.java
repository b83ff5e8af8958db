/*
 * Turns a random storage key into an encrypted Base64 info string, then uses that info to encrypt
 * and decrypt byte arrays and file streams. genSecureStorageInfo writes a 4-byte version and a
 * mask byte, then tag-length-value entries (device id, a random 32-byte key, a cipher id, a digest
 * id). It XORs those entries with the mask and encrypts the whole record with the fixed master key
 * and IV. The constructor reverses this through SecureStorageInfo, whose algorithm, key and
 * version then drive every instance encrypt, decrypt and stream call. Each ciphertext starts with
 * SECURE_STORAGE_SEPARATOR, a version and a fresh 16-byte random IV; the byte-array form stores
 * the version in four bytes, the stream form in one.
 */
package kr.co.zalvevik.eversafe.secureStorage.crypto;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.co.zalvevik.eversafe.components.Hex;
import kr.co.zalvevik.eversafe.secureStorage.GeneralSecureStorageException;

/**
 * Encrypts and decrypts secure storage data and file streams.
 */
public final class SecureStorageCrypto {
    /**
     * MASTER_KEY and MASTER_IV are Base64 text decoded on each use; they protect the info string
     * and the keys passed to encryptKey and decryptKey, not the stored data itself.
     */
    private static final String MASTER_KEY = "";
    private static final String MASTER_IV = "";
    /**
     * Leading marker of every ciphertext written by encrypt and getCipherOutputStream, checked
     * again by isValidEncrypted on the way back in.
     */
    private static final byte[] SECURE_STORAGE_SEPARATOR = {};
    /**
     * Length of the random per-message value used as the CBC IV; it equals the AES block size, and
     * decrypt's fixed 24-byte header assumes it.
     */
    private static final int SALT_SIZE = 16;

    /**
     * The id byte is what the info record stores; ids 0 to 2 share one AES transformation, so the
     * AES variant follows from the key length, and the generated 32-byte key gives AES-256.
     */
    private enum CipherAlgorithm {
        AES_128_CBC((byte)0),
        AES_192_CBC((byte)1),
        AES_256_CBC((byte)2),
        SEED_CBC((byte)3),
        BF_CBC((byte)4);

        private final byte mId;
        CipherAlgorithm(byte id) {
            this.mId = id;
        }

        public String getAlgorithmString() {
            return getAlgorithmString(this.mId);
        }

        /**
         * Unknown ids yield null, which is stored as-is and only fails with a NullPointerException
         * once cipherCreate builds a cipher from it.
         */
        public static CipherAlgorithm fromId(byte id) {
            switch (id) {
                case 0:
                    return AES_128_CBC;
                case 1:
                    return AES_192_CBC;
                case 2:
                    return AES_256_CBC;
                case 3:
                    return SEED_CBC;
                case 4:
                    return BF_CBC;
                default:
                    return null;
            }
        }

        private String getAlgorithmString(byte id) {
            switch (id) {
                case 0:
                case 1:
                case 2:
                    return "AES/CBC/PKCS5Padding";
                case 3:
                    return "SEED/CBC/PKCS5Padding";
                case 4:
                    return "Blowfish/CBC/PKCS5Padding";
                default:
                    return null;
            }
        }

        public byte getId() {
            return this.mId;
        }
    }

    /**
     * Digest ids are parsed into SecureStorageInfo; genSecureStorageInfo always writes MD5, id 2.
     */
    private enum DigestAlgorithm {
        CHECK_SUM((byte)1),
        MD5((byte)2),
        SHA256((byte)3),
        SHA512((byte)4);

        byte mId;
        DigestAlgorithm(byte id) {
            this.mId = id;
        }

        public String getAlgorithmString() {
            return getAlgorithmString(this.mId);
        }

        public static DigestAlgorithm fromId(byte id) {
            switch (id) {
                case 1:
                    return CHECK_SUM;
                case 2:
                    return MD5;
                case 3:
                    return SHA256;
                case 4:
                    return SHA512;
                default:
                    return null;
            }
        }

        public String getAlgorithmString(byte id) {
            switch (id) {
                case 1:
                    return "CHECK_SUM";
                case 2:
                    return "";
                case 3:
                    return "SHA256";
                case 4:
                    return "SHA512";
                default:
                    return null;
            }
        }

        public byte getId() {
            return mId;
        }
    }

    /**
     * Tags of the TLV entries in the info record; 0x04 has no entity, so fromTag returns null for
     * it as for any other unknown tag.
     */
    private enum SecureStorageEntity {
        DEVICE_ID((byte)0x01),
        ALGORITHM((byte)0x02),
        SECURE_STORAGE_KEY((byte)0x03),
        DIGEST_ALGORITHM((byte)0x05);

        private final byte mTag;


        SecureStorageEntity(byte tag) {
            this.mTag = tag;
        }

        public static SecureStorageEntity fromTag(byte tag) {
            switch (tag) {
                case 0x01:
                    return DEVICE_ID;
                case 0x02:
                    return ALGORITHM;
                case 0x03:
                    return SECURE_STORAGE_KEY;
                case 0x05:
                    return DIGEST_ALGORITHM;
                default:
                    return null;
            }
        }

        public byte getTag() {
            return mTag;
        }
    }

    /**
     * Decoded, unmasked form of the info string; parse fills it once, and the outer class reads
     * its fields directly.
     */
    private static class SecureStorageInfo {
        private CipherAlgorithm mAlgorithm;
        private DigestAlgorithm mDigest;
        private int mVersion;
        private String mDeviceId;
        private byte[] mSecureStorageKey;

        SecureStorageInfo(byte[] info) {
            parse(info);
        }

        /**
         * Input is the decrypted info: four version bytes, one XOR mask byte, then masked entries
         * of tag byte, length byte and value bytes.
         */
        public void parse(byte[] info) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(info);
            byte[] version = new byte[4];
            byteBuffer.get(version);
            // Both branches read big-endian: the first uses ByteBuffer's default order, and the
            // second runs only when native order is big-endian. This matches putInt(1) in
            // genSecureStorageInfo, so mVersion becomes 1.
            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                mVersion = ByteBuffer.wrap(version).getInt();
            } else {
                mVersion = ByteBuffer.wrap(version)
                        .order(ByteOrder.nativeOrder())
                        .getInt();
            }

            byte mask = byteBuffer.get();
            // The unmasked copy's position ends at its limit after filling, so it must be rewound
            // before the entries can be read.
            ByteBuffer xorredBuffer = getXorredBuffer(byteBuffer, mask);
            xorredBuffer.position(0);
              while (xorredBuffer.hasRemaining()) {
                // The entry data is read before the switch, so a truncated entry throws
                // BufferUnderflowException; an unknown tag gives null, and switching on it throws
                // NullPointerException. The constructor reports both as invalid info.
                SecureStorageEntity tag = SecureStorageEntity.fromTag(xorredBuffer.get());
                byte[] data = getEntityData(xorredBuffer);
                switch (tag) {
                    case DEVICE_ID:
                        // Kept as hex text so isValidDeviceId can compare it with a zero-padded
                        // ANDROID_ID string; the 8 bytes written at generation give 16 hex
                        // characters.
                        mDeviceId = new String(Hex.encodeHex(data, true));
                        break;
                    case SECURE_STORAGE_KEY:
                        mSecureStorageKey = data;
                        break;
                    case ALGORITHM:
                        // Only the first value byte is used for the algorithm and digest entries.
                        mAlgorithm = CipherAlgorithm.fromId(data[0]);
                       break;
                    case DIGEST_ALGORITHM:
                        mDigest = DigestAlgorithm.fromId(data[0]);
                        break;
                    default:
                }
            }
        }

        private byte[] getEntityData(ByteBuffer byteBuffer) {
            // The length is a signed byte, so 0 to 127 work; 128 or more turns negative and the
            // array allocation throws.
            byte length = byteBuffer.get();
            byte[] data = new byte[length];
            byteBuffer.get(data, 0, length);
            return data;
        }

        private ByteBuffer getXorredBuffer(ByteBuffer byteBuffer, byte mask) {
            // slice starts just past the mask byte, so the version and the mask stay unmasked.
            // Example: masked byte 0x41 with mask 0x40 gives 0x01, the DEVICE_ID tag.
            ByteBuffer xorredBuffer = byteBuffer.slice();
            ByteBuffer buffer = ByteBuffer.allocate(xorredBuffer.limit());
            while(xorredBuffer.hasRemaining()) {
                buffer.put((byte) (xorredBuffer.get() ^ mask));
            }
            return buffer;
        }
    }

    /**
     * Set once in the constructor; every instance encrypt, decrypt and stream method takes its
     * algorithm, key and version from here.
     */
    private final SecureStorageInfo mSecureStorageInfo;

    /**
     * generate base64 encoded encrypted secure storage info
     * @return encrypted secure storage info data
     */
    public static String genSecureStorageInfo(Context context) {
        Random random = new SecureRandom();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // ByteBuffer writes big-endian by default, giving 00 00 00 01, which parse reads back as
        // version 1.
        output.write(ByteBuffer.allocate(4).putInt(1).array(), 0, 4); //version

        // Range 0 to 255, stored in clear at index 4; a mask of 0 leaves the entries unchanged.
        int mask = random.nextInt(256);
        output.write(ByteBuffer.allocate(1).put((byte) mask).array(), 0, 1); //xor mask

        // The id is left-padded to 16 characters and lowercased before hex decoding, e.g. "1a2b3c"
        // becomes "00000000001a2b3c", which decodes to 8 bytes.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] deviceId = null;
        id = addZeroPaddingDeviceId(id);
        id = id.toLowerCase();
        // If decoding throws, nothing has been written for this entry yet, so the record lacks a
        // DEVICE_ID entry and isValidDeviceId later finds no stored id.
        try {
            deviceId = Hex.decodeHex(id.toCharArray());
            output.write(ByteBuffer.allocate(1).put(SecureStorageEntity.DEVICE_ID.getTag()).array(), 0, 1);
            output.write(ByteBuffer.allocate(1).put((byte) deviceId.length).array(), 0, 1);
            output.write(deviceId, 0, deviceId.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The storage key is 32 random bytes, which makes the AES cipher AES-256.
        byte[] keyBuffer = new byte[32];
        random.nextBytes(keyBuffer);

        output.write(ByteBuffer.allocate(1).put(SecureStorageEntity.SECURE_STORAGE_KEY.getTag()).array(), 0, 1);
        output.write(ByteBuffer.allocate(1).put((byte) keyBuffer.length).array(), 0, 1);
        output.write(ByteBuffer.allocate(keyBuffer.length).put(keyBuffer).array(), 0, keyBuffer.length);

        output.write(ByteBuffer.allocate(1).put(SecureStorageEntity.ALGORITHM.getTag()).array(), 0, 1);
        output.write(ByteBuffer.allocate(1).put((byte) 1).array(), 0, 1);//algorithm length
        output.write(ByteBuffer.allocate(1).put(CipherAlgorithm.AES_256_CBC.getId()).array(), 0, 1);//algorithm AES_256

        output.write(ByteBuffer.allocate(1).put(SecureStorageEntity.DIGEST_ALGORITHM.getTag()).array(), 0, 1);
        output.write(ByteBuffer.allocate(1).put((byte) 1).array(), 0, 1);//digest algorithm length
        output.write(ByteBuffer.allocate(1).put(DigestAlgorithm.MD5.getId()).array(), 0, 1);//MD5 CHECK_SUM:1, MD5:2 SHA256:3 SHA512:4

        // With a device id the record is 4 + 1 + 10 + 34 + 3 + 3 = 55 bytes; PKCS5 padding makes
        // the ciphertext 64 bytes.
        byte[] data = output.toByteArray();
        // Starts at index 5 to skip the four version bytes and the mask byte, mirroring
        // getXorredBuffer in parse.
        for(int i = 5 ;i < data.length ;i++) {
            data[i] = (byte) (data[i] ^ mask);
        }

        byte[] encData = null;
        try {
            // Uses the master key and IV so the constructor can reverse it with the same
            // constants; any cipher failure makes the method return null rather than throw.
            Cipher cipher = cipherCreate(CipherAlgorithm.AES_256_CBC, Cipher.ENCRYPT_MODE, Base64.decode(MASTER_KEY, Base64.DEFAULT), Base64.decode(MASTER_IV, Base64.DEFAULT));
            encData = cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }

        return Base64.encodeToString(encData, Base64.DEFAULT);
    }

    /**
     * create SecureStorageCrypto instance
     *
     * you can generate secure storage info using genSecureStorageInfo
     *
     * @param secureStorageInfo encrypted random key info to crypt data
     * @throws GeneralSecureStorageException
     */
    public SecureStorageCrypto(String secureStorageInfo) throws GeneralSecureStorageException {
        if (secureStorageInfo == null) {
            throw new GeneralSecureStorageException("Secure storage info was not set.");
        }

        byte[] info = null;
        try {
            // Decryption and parsing share one try, so a wrong master key, bad padding, a
            // malformed record or an unknown tag all surface as the same "Invalid secure storage
            // info" exception.
            info = decrypt(Base64.decode(secureStorageInfo, Base64.DEFAULT), CipherAlgorithm.AES_256_CBC, Base64.decode(MASTER_KEY, Base64.DEFAULT), Base64.decode(MASTER_IV, Base64.DEFAULT));
            mSecureStorageInfo = new SecureStorageInfo(info);
        } catch (Exception e) {
            throw new GeneralSecureStorageException("Invalid secure storage info");
        }
    }

    /**
     * check valid device by unique id
     * @param deviceID unique id of device
     * @throws SecurityException if invalid UUID
     */
    public void isValidDeviceId(String deviceID) {
        // Throws SecurityException on a mismatch and returns normally otherwise; both sides are
        // lowercased, and the argument is zero-padded as at generation. If the info had no
        // device-id entry, getSecureId returns null and this call throws NullPointerException.
        String secureStorageId = getSecureId();
        if (!secureStorageId.toLowerCase().equals(addZeroPaddingDeviceId(deviceID).toLowerCase())) {
            throw new SecurityException("Could not used encrypted file");
        }
    }

    private static String addZeroPaddingDeviceId(String deviceId) {
        StringBuilder builder = new StringBuilder(deviceId);
        // Pads on the left only; ids of 16 or more characters pass through unchanged, e.g. "abc"
        // becomes "0000000000000abc".
        while (builder.length() < 16) {
            builder.insert(0, "0");
        }
        return builder.toString();
    }

    private void isValidEncrypted(byte[] data) {
        // Arrays.equals needs equal length and equal bytes, so the four bytes callers read must
        // match the marker exactly.
        if (!Arrays.equals(data, SECURE_STORAGE_SEPARATOR)) {
            throw new SecurityException("Could not used encrypted file");
        }
    }

    /**
     * decrypt encrypted secure storage key using the master key
     * @param secureStorageKey encrypted secure storage key of SecureStorage
     * @return decrypted secure storage key of SecureStorage
     * @throws GeneralSecureStorageException
     */
    public byte[] decryptKey(String secureStorageKey) throws GeneralSecureStorageException {
        // Counterpart of encryptKey, but it takes Base64 text, so callers must Base64-encode
        // encryptKey's raw output before passing it back.
        return decrypt(Base64.decode(secureStorageKey, Base64.DEFAULT), CipherAlgorithm.AES_256_CBC,Base64.decode(MASTER_KEY, Base64.DEFAULT), Base64.decode(MASTER_IV, Base64.DEFAULT));
    }

    /**
     * encrypt secure storage key
     * @param key secure storage key of SecureStorage
     * @return secure storage key encrypted with the master key
     * @throws GeneralSecureStorageException
     */
    public byte[] encryptKey(byte[] key) throws GeneralSecureStorageException {
        try {
            // Uses the fixed master key and IV rather than the instance's storage key, so the same
            // input always gives the same output.
            Cipher cipher = cipherCreate(CipherAlgorithm.AES_256_CBC, Cipher.ENCRYPT_MODE, Base64.decode(MASTER_KEY, Base64.DEFAULT), Base64.decode(MASTER_IV, Base64.DEFAULT));
            return cipher.doFinal(key);
        } catch (GeneralSecureStorageException e) {
            throw new GeneralSecureStorageException("Could not encrypt key.");
        } catch (BadPaddingException e) {
            throw new GeneralSecureStorageException("Could not encrypt key.");
        } catch (IllegalBlockSizeException e) {
            throw new GeneralSecureStorageException("Could not encrypt key.");
        }
    }

    /**
     * decrypt encrypted data
     * @param encData encrypted data
     * @return decrypted data
     * @throws GeneralSecureStorageException
     */
    public byte[] decrypt(byte[] encData) throws GeneralSecureStorageException {
        ByteBuffer byteBuffer = ByteBuffer.wrap(encData);
        byte[] separator = new byte[4];
        byteBuffer.get(separator);
        // A wrong marker throws SecurityException before any decryption is tried.
        isValidEncrypted(separator);
        // The stored version is skipped and not compared with mVersion.
        byteBuffer.getInt(); //secure storage version
        byte[] salt = new byte[SALT_SIZE];
        // The salt written by encrypt is the CBC IV, so it is passed as the IV here.
        byteBuffer.get(salt);
        // header: 4-byte separator, 4-byte version, 16-byte salt
        int dataLength = byteBuffer.limit() - 24;
        byte[] data = new byte[dataLength];
        byteBuffer.get(data);

        return decrypt(data, mSecureStorageInfo.mAlgorithm, mSecureStorageInfo.mSecureStorageKey, salt);
    }

    /**
     * generate salt data
     * @return random data array
     */
    private byte[] createSalt() {
        // A fresh value per call makes encrypting the same data twice give different ciphertexts;
        // it serves directly as the IV.
        byte[] salt = new byte[SALT_SIZE];
        final SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        return salt;
    }

    /**
     * decrypt data
     * @param encData encrypted data
     * @param algorithm cipher algorithm
     * @param key secure storage key
     * @param iv initial vector
     * @return decrypted data
     * @throws GeneralSecureStorageException
     */
    private byte[] decrypt(byte[] encData, CipherAlgorithm algorithm, byte[] key, byte[] iv) throws GeneralSecureStorageException {
        try {
            Cipher cipher = cipherCreate(algorithm, Cipher.DECRYPT_MODE, key, iv);
            // doFinal processes the whole input and strips PKCS5 padding; a wrong key or damaged
            // data typically shows as BadPaddingException, rethrown with its message.
            return cipher.doFinal(encData);
        } catch (GeneralSecurityException e) {
            throw new GeneralSecureStorageException(e.getMessage());
        }
    }

    /**
     * encrypt data
     * @param data data to encrypt
     * @return encrypted data
     * @throws GeneralSecureStorageException
     */
    public byte[] encrypt(byte[] data) throws GeneralSecureStorageException {
        byte[] salt = createSalt();
        return encrypt(data, mSecureStorageInfo.mAlgorithm, mSecureStorageInfo.mSecureStorageKey, salt);
    }

    /**
     * encrypt data
     * @param data data to encrypt
     * @param algorithm cipher algorithm
     * @param key secure storage key
     * @param iv initial vector
     * @return encrypted data
     * @throws GeneralSecureStorageException
     */
    private byte[] encrypt(byte[] data, CipherAlgorithm algorithm, byte[] key, byte[] iv) throws GeneralSecureStorageException {
        try {
            Cipher cipher = cipherCreate(algorithm, Cipher.ENCRYPT_MODE, key, iv);
            byte[] encData = cipher.doFinal(data);

            // Layout is separator, the version as four big-endian bytes, the IV, then the
            // ciphertext, which decrypt(byte[]) reads in the same order. Example: 10 bytes of AES
            // input pad to 16, so 16 ciphertext bytes follow the header.
            ByteBuffer byteBuffer = ByteBuffer.allocate(SECURE_STORAGE_SEPARATOR.length + 4 + iv.length + encData.length);
            byteBuffer.put(SECURE_STORAGE_SEPARATOR);
            byteBuffer.putInt(mSecureStorageInfo.mVersion);
            byteBuffer.put(iv);
            byteBuffer.put(encData);

            return byteBuffer.array();
        } catch (BadPaddingException e) {
            throw new GeneralSecureStorageException("Could not encrypt." + e.getMessage());
        } catch (IllegalBlockSizeException e) {
            throw new GeneralSecureStorageException("Could not encrypt." + e.getMessage());
        } catch (GeneralSecureStorageException e) {
            throw new GeneralSecureStorageException("Could not encrypt." + e.getMessage());
        }
    }

    /**
     * create cipher
     * @param algorithm algorithm of cipher
     * @param mode encrypt mode or decrypt mode
     * @param key secure storage key
     * @param iv initial vector
     * @return initialized cipher
     * @throws GeneralSecureStorageException
     */
    private static Cipher cipherCreate(CipherAlgorithm algorithm, int mode, byte[] key, byte[] iv) throws GeneralSecureStorageException {
        try {
            // The transformation comes from the enum, and the key spec is named with the same
            // string.
            Cipher cipher = Cipher.getInstance(algorithm.getAlgorithmString());
            SecretKeySpec skeySpec = new SecretKeySpec(key, algorithm.getAlgorithmString());
            // init checks the key and IV lengths; a wrong length raises InvalidKeyException or
            // InvalidAlgorithmParameterException, and both get the same message.
            cipher.init(mode, skeySpec, new IvParameterSpec(iv));
            return cipher;
        } catch (NoSuchPaddingException e) {
            throw new GeneralSecureStorageException("Could not create cipher. Check your secure storage information");
        } catch (NoSuchAlgorithmException e) {
            throw new GeneralSecureStorageException("Could not create cipher. Check your secure storage information");
        } catch (InvalidAlgorithmParameterException e) {
            throw new GeneralSecureStorageException("Could not create cipher. Check your secure storage information");
        } catch (InvalidKeyException e) {
            throw new GeneralSecureStorageException("Could not create cipher. Check your secure storage information");
        }

    }

    /**
     * create decrypting cipher stream
     * @param inputStream encrypted inputstream
     * @return decrypting CipherInputStream
     * @throws IOException
     * @throws GeneralSecureStorageException
     */
    public CipherInputStream getCipherInputStream(FileInputStream inputStream) throws IOException, GeneralSecureStorageException {
        try {
            byte[] separator = new byte[4];
            // The stream header differs from the byte-array one: after the four-byte marker the
            // version is a single byte, matching getCipherOutputStream.
            inputStream.read(separator);
            isValidEncrypted(separator);

            // The version byte returned by read() is discarded.
            inputStream.read(); //secure storage version

            byte[] iv = new byte[SALT_SIZE];
            inputStream.read(iv);
            // After the 16 IV bytes the stream sits at the ciphertext, so the returned
            // CipherInputStream decrypts everything that follows.
            Cipher cipher = cipherCreate(mSecureStorageInfo.mAlgorithm, Cipher.DECRYPT_MODE, mSecureStorageInfo.mSecureStorageKey, iv);
            return new CipherInputStream(inputStream, cipher);
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        } catch (GeneralSecureStorageException e) {
            throw new GeneralSecureStorageException(e.getMessage());
        }
    }

    /**
     *
     * create encrypting cipher stream
     * @param outputStream stream the encrypted data is written to
     * @return encrypting CipherOutputStream
     * @throws IOException
     * @throws GeneralSecureStorageException
     */
    public CipherOutputStream getCipherOutputStream(FileOutputStream outputStream) throws IOException, GeneralSecureStorageException {
        try {
            // The header goes out in clear before any ciphertext: marker, one version byte, then
            // the IV.
            outputStream.write(SECURE_STORAGE_SEPARATOR);
            // write(int) keeps only the low eight bits, so version 1 becomes the single byte 0x01
            // that getCipherInputStream skips.
            outputStream.write(mSecureStorageInfo.mVersion);
            byte[] iv = createSalt();
            // The cipher is built before the IV is written, so if building it fails, the marker
            // and version byte are already in the stream.
            Cipher cipher = cipherCreate(mSecureStorageInfo.mAlgorithm, Cipher.ENCRYPT_MODE, mSecureStorageInfo.mSecureStorageKey, iv);
            outputStream.write(iv);
            // The final padded block is written only when the CipherOutputStream is closed, so
            // callers must close it and not only the file stream.
            return new CipherOutputStream(outputStream, cipher);
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        } catch (GeneralSecureStorageException e) {
            throw new GeneralSecureStorageException(e.getMessage());
        }
    }

    private String getSecureId() {
        return mSecureStorageInfo.mDeviceId;
    }
}
