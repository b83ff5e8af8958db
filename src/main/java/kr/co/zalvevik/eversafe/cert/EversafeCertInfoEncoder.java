/*
 * Collects tagged fields about the app, device, session and a report into an ordered map and turns
 * them into a compact binary record: one format-version byte followed by one tag-length-value
 * triple per field. Each Entity computes its payload bytes once in its constructor through
 * setData. Callers build entities through EntityFactory or the put overloads, and put stores them
 * by tag. toByteArray runs the optional completion listener, then writes the version byte and
 * feeds every stored entity through entityToByte. The putE2e methods generate a key, store it
 * encrypted as an entity, and keep a JSON crypto context that getLiteCryptoContext returns.
 */
package kr.co.zalvevik.eversafe.cert;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import kr.co.zalvevik.eversafe.EversafeThreat;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfo.Tag;
import kr.co.zalvevik.eversafe.components.Hex;
import kr.co.zalvevik.eversafe.components.base64.Base64;
import kr.co.zalvevik.eversafe.daah.DeprecatedAndroidApiHelper;
import kr.co.zalvevik.eversafe.log.EversafeLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class EversafeCertInfoEncoder {

    private static final String TAG = "EversafeCertInfoEncoder";


    /**
     * Written as the first byte of every serialized record; ByteArrayOutputStream.write(int) keeps
     * only the low 8 bits.
     */
    public static final int VERSION = 2;


    /**
     * JSON template for liteCryptoContext; the %s receives the Base64 text of liteKey.
     */
    private static final String FMT_CONTEXT     = "{\"cryptoContext\":\"%s\"}";

    /**
     * Stays null until putE2eBypassKeyEntity or putE2eKeyEntity runs; each call of either replaces
     * it with a freshly generated key.
     */
    private byte[]                          liteKey = null;
    private String                          liteCryptoContext;

    private interface DigestAlgorithms {
        String MD5 = "MD5";
        String SHA256 = "SHA-256";
    }

    /**
     * SHA-256 is the algorithm every digest entity below uses.
     */
    private static final String DEFAULT_ALGORITHM = DigestAlgorithms.SHA256;

    /**
     * A null value is ignored, and any entry already under that tag is kept. Replacing a key in a
     * LinkedHashMap keeps the key's original position, so serialization order follows the order in
     * which each tag was first added, not the order of the latest put.
     */
    LinkedHashMap<Tag, Entity> entities = new LinkedHashMap<Tag, Entity>() {

        public Entity put(Tag key, Entity value) {
            if (value == null)
                return null;

            return super.put(key, value);
        }
    };

    /**
     * Binds each payload kind to its fixed tag. Because payloads are built in constructors,
     * creating a digest or signature entity reads the package file or the package manager at once,
     * on the calling thread.
     */
    public static final class EntityFactory {
        public static Entity createRegistrationCodeEntity(byte[] registrationCode) {
            return new ByteArrayEntity(EversafeCertInfo.Tag.e_registrationCode, registrationCode);
        }

        /**
         * The id is hex text decoded to raw bytes; see AndroidDeviceIdEntity for odd lengths.
         */
        public static Entity createDeviceIdEntity(String deviceId) {
            return new AndroidDeviceIdEntity(deviceId);
        }

        /**
         * The id must match uuidPattern; otherwise the payload stays null and the entity
         * serializes with length 0.
         */
        public static Entity createSessionIdEntity(String sessionId) {
            return new UUIDEntity(EversafeCertInfo.Tag.e_sessionId, sessionId);
        }

        public static Entity createSessionTokenEntity(String sessionToken) {
            return new UUIDEntity(EversafeCertInfo.Tag.e_sessionToken, sessionToken);
        }

        public static Entity createDependentInfoEntity(String version) {
            return new DependentInfoEntity(version);
        }

        public static StatusEntity createStatusEntity(EversafeCertInfo.Status status) {
            return new StatusEntity(status);
        }

        public static ThreatBitmapEntity createThreatBitmapEntity(ArrayList<EversafeThreat> threats) {
            return new ThreatBitmapEntity(threats);
        }

        public static Entity createSignatureDigestEntity(Context context) {
            return new SignatureDigestEntity(context);
        }

        public static Entity createApkDigestEntity(String appSourcePath) {
            return new APKDigestEntity(appSourcePath);
        }

        public static Entity createOtpEntity(String otp) {
            return new StringEntity(EversafeCertInfo.Tag.e_otp, otp);
        }

        public static Entity createOtpTimeEntity(long otpTime) {
            // The time is stored as decimal text, so 1234 becomes the four ASCII bytes of "1234",
            // not a binary long.
            return new StringEntity(EversafeCertInfo.Tag.e_otp_time, Long.toString(otpTime));
        }

        public static Entity createAabDigestEntity(String appSourcePath) {
            return new AABDigestEntity(appSourcePath);
        }

        public static Entity createARM64DigestEntity(String appSourcePath) {
            return new ARM64DigestEntity(appSourcePath);
        }

        /**
         * The bypass builders wrap a raw string with no length check, unlike the JSON-driven put,
         * which drops values of one character or fewer.
         */
        public static Entity bypassAndroidArchTypeEntity(String archType) {
            return new StringEntity(EversafeCertInfo.Tag.e_androidArchType, archType);
        }

        public static Entity bypassPhoneNumber(String phoneNumber) {
            return new StringEntity(EversafeCertInfo.Tag.e_phoneNumber, phoneNumber);
        }

        public static Entity bypassDeviceModel(String modelName) {
            return new StringEntity(EversafeCertInfo.Tag.e_deviceModel, modelName);
        }

        public static Entity bypassOsVersion(String osVersion) {
            return new StringEntity(EversafeCertInfo.Tag.e_osVersion, osVersion);
        }

        public static Entity bypassLibVersion(String libVersion) {
            return new StringEntity(EversafeCertInfo.Tag.e_sdkVersion, libVersion);
        }

        public static Entity bypassNetworkType(String networkType) {
            return new StringEntity(EversafeCertInfo.Tag.e_networkType, networkType);
        }
    }

    public void remove(Tag tag) {
        entities.remove(tag);
    }

    /**
     * Replaces any entity already stored under the same tag. A null entity throws from getTag
     * before reaching the map.
     */
    public EversafeCertInfoEncoder put(Entity entity) {
        entities.put(entity.getTag(), entity);
        return this;
    }

    public EversafeCertInfoEncoder put(EversafeCertInfo.Status serviceStatus) {
        put(EntityFactory.createStatusEntity(serviceStatus));
        return this;
    }

    public EversafeCertInfoEncoder put(ArrayList<EversafeThreat> threats) {
        put(EntityFactory.createThreatBitmapEntity(threats));
        return this;
    }

    /**
     * Stores the token type's byte code as a one-byte payload.
     */
    public EversafeCertInfoEncoder put(EversafeCertInfo.TokenType tokenType) {
        put(new ByteEntity(EversafeCertInfo.Tag.e_token_type, tokenType.code));
        return this;
    }

    /**
     * Uses schema T16, where putE2eKeyEntity uses T2; apart from that the two methods match. The
     * entity receives the key's Base64 text, which is then encrypted, while the context receives
     * android.util.Base64 text without line breaks.
     */
    public void putE2eBypassKeyEntity() {
        liteKey = EversafeCrypto.genenrateLiteVerE2eKey(EversafeCrypto.Schema.T16, EversafeCrypto.DigestAlg.CheckSUM);

        put(new E2eEncryptKeyEntity(Base64.encodeBase64String(liteKey).getBytes()));

        this.liteCryptoContext = String.format(FMT_CONTEXT, new String(android.util.Base64.encode(liteKey, android.util.Base64.NO_WRAP)));
    }

    public void putE2eKeyEntity() {
        liteKey = EversafeCrypto.genenrateLiteVerE2eKey(EversafeCrypto.Schema.T2, EversafeCrypto.DigestAlg.CheckSUM);

        put(new E2eEncryptKeyEntity(Base64.encodeBase64String(liteKey).getBytes()));

        this.liteCryptoContext = String.format(FMT_CONTEXT, new String(android.util.Base64.encode(liteKey, android.util.Base64.NO_WRAP)));
    }

    /**
     * Maps report JSON keys to tags. A string field is added only when present, non-null and
     * longer than one character, so "" and "x" are skipped. The request, token-level and
     * token-time ints fall back to -1 when absent, while init_time is simply left out. Any JSON
     * error ends the method silently and keeps whatever was added before it.
     */
    public EversafeCertInfoEncoder put(JSONObject reportStatusData, EversafeCertInfo.Status serviceStatus) {
        int timeInt;

        try {

            // isNull is true both for a missing key and for an explicit JSON null.
            if (!reportStatusData.isNull("phone_number")) {
                String phoneNumber = reportStatusData.getString("phone_number");
                if (phoneNumber != null && phoneNumber.length() > 1) {
                    put(new StringEntity(EversafeCertInfo.Tag.e_phoneNumber, phoneNumber));
                }
            }

            if (!reportStatusData.isNull("phone_model")) {
                String deviceModel = reportStatusData.getString("phone_model");
                if (deviceModel != null && deviceModel.length() > 1) {
                    put(new StringEntity(EversafeCertInfo.Tag.e_deviceModel, deviceModel));
                }
            }

            if (!reportStatusData.isNull("os_version")) {
                String osVersion = reportStatusData.getString("os_version");
                if (osVersion != null && osVersion.length() > 1) {
                    put(new StringEntity(EversafeCertInfo.Tag.e_osVersion, osVersion));
                }
            }

            if (!reportStatusData.isNull("sdk_version")) {
                String sdkVersion = reportStatusData.getString("sdk_version");
                if (sdkVersion != null && sdkVersion.length() > 1) {
                    put(new StringEntity(EversafeCertInfo.Tag.e_sdkVersion, sdkVersion));
                }
            }

            if (!reportStatusData.isNull("network_type")) {
                String networkType = reportStatusData.getString("network_type");
                if (networkType != null && networkType.length() > 1) {
                    put(new StringEntity(EversafeCertInfo.Tag.e_networkType, networkType));
                }
            }

            if (!reportStatusData.isNull("init_time")) {
                timeInt = reportStatusData.getInt("init_time");

                put(new IntEntity(EversafeCertInfo.Tag.e_init_time, timeInt));
            }

            // -1 marks "not reported" so the receiver always gets these request-time fields.
            if (!reportStatusData.isNull("start_request_time")) {
                timeInt = reportStatusData.getInt("start_request_time");

                put(new IntEntity(EversafeCertInfo.Tag.e_start_request_time, timeInt));
            } else {
                put(new IntEntity(EversafeCertInfo.Tag.e_start_request_time, -1));
            }

            if (!reportStatusData.isNull("end_request_time")) {
                timeInt = reportStatusData.getInt("end_request_time");

                put(new IntEntity(EversafeCertInfo.Tag.e_end_request_time, timeInt));
            } else {
                put(new IntEntity(EversafeCertInfo.Tag.e_end_request_time, -1));
            }

            if(!reportStatusData.isNull("token_level")) {
                int tokenLevel = reportStatusData.getInt("token_level");
                put(new IntEntity(EversafeCertInfo.Tag.e_token_level, tokenLevel));
            } else {
                put(new IntEntity(EversafeCertInfo.Tag.e_token_level, -1));
            }

            if(!reportStatusData.isNull("token_time")) {
                int tokenTime = reportStatusData.getInt("token_time");
                put(new IntEntity(EversafeCertInfo.Tag.e_token_time, tokenTime));
            } else {
                put(new IntEntity(EversafeCertInfo.Tag.e_token_time, -1));
            }

            // Error details and the protocol trace are sent only for a status other than SUCCESS.
            if (serviceStatus != EversafeCertInfo.Status.SUCCESS) {
                if(!reportStatusData.isNull("error")) {
                    String errorCode = reportStatusData.getString("error");
                    if(errorCode != null && errorCode.length() > 1) {
                        put(new StringEntity(EversafeCertInfo.Tag.e_error, errorCode));
                    }
                }

                if(!reportStatusData.isNull("module_status")) {
                    String moduleStatus = reportStatusData.getString("module_status");
                    if(moduleStatus!= null && moduleStatus.length() > 1) {
                        // module_status goes under e_mode and request_api under e_mode_status, not
                        // under the tags with the matching names.
                        put(new StringEntity(EversafeCertInfo.Tag.e_mode, moduleStatus));
                    }
                }

                if(!reportStatusData.isNull("request_mode")) {
                    String requestMode = reportStatusData.getString("request_mode");
                    if(requestMode!= null && requestMode.length() > 1) {
                        put(new StringEntity(EversafeCertInfo.Tag.e_requested_mode, requestMode));
                    }
                }

                if(!reportStatusData.isNull("request_api")) {
                    String requestApi = reportStatusData.getString("request_api");
                    if(requestApi!= null && requestApi.length() > 1) {
                        put(new StringEntity(EversafeCertInfo.Tag.e_mode_status, requestApi));
                    }
                }

                // Parallel arrays: index i gives the type, result and time tags for the i-th trace
                // entry, so only four entries have slots.
                EversafeCertInfo.Tag[] aTraceTypes = new EversafeCertInfo.Tag[] { EversafeCertInfo.Tag.e_protocol_trace_type_1,
                        EversafeCertInfo.Tag.e_protocol_trace_type_2,
                        EversafeCertInfo.Tag.e_protocol_trace_type_3,
                        EversafeCertInfo.Tag.e_protocol_trace_type_4 };

                EversafeCertInfo.Tag[] aTraceResults = new EversafeCertInfo.Tag[] { EversafeCertInfo.Tag.e_protocol_trace_result_1,
                        EversafeCertInfo.Tag.e_protocol_trace_result_2,
                        EversafeCertInfo.Tag.e_protocol_trace_result_3,
                        EversafeCertInfo.Tag.e_protocol_trace_result_4 };

                EversafeCertInfo.Tag[] aTraceTimes = new EversafeCertInfo.Tag[] { EversafeCertInfo.Tag.e_protocol_trace_time_1,
                        EversafeCertInfo.Tag.e_protocol_trace_time_2,
                        EversafeCertInfo.Tag.e_protocol_trace_time_3,
                        EversafeCertInfo.Tag.e_protocol_trace_time_4 };

                if(!reportStatusData.isNull("ptrace")) {
                    JSONArray pTrace = reportStatusData.getJSONArray("ptrace");

                    int nLength = pTrace.length();

                    // A fifth trace entry indexes past the four-slot arrays and throws; the outer
                    // catch swallows it, keeping the first four entries.
                    for (int i = 0; i < nLength; i++) {
                        JSONObject json = pTrace.getJSONObject(i);

                        // Each entry needs "api", "res" and "tick". res is stored as decimal text,
                        // but tick is stored as a 4-byte integer.
                        put(new StringEntity(aTraceTypes[i], json.getString("api")));
                        put(new StringEntity(aTraceResults[i], String.valueOf(json.getInt("res"))));

                        timeInt = json.getInt("tick");

                        put(new IntEntity(aTraceTimes[i], timeInt));
                    }
                }
            }

        } catch(Exception e) {
            //nothing
        }
        return this;
    }

    /**
     * The payload from toByteArray may be null, which entityToByte writes as length 0.
     */
    public interface Entity {
        Tag getTag();
        byte[] toByteArray();
    }

    /**
     * Subclasses assign their own fields and then call setData from their constructor; data stays
     * null if setData fails or never assigns it.
     */
    abstract static class BaseEntity implements Entity {
        Tag tag;
        byte[] data;

        BaseEntity(Tag tag) {
            this.tag = tag;
        }

        public Tag getTag() {
            return tag;
        }

        abstract void setData();

        public byte[] toByteArray() {
            return data;
        }
    }

    /**
     * The payload is two bytes, holding the low byte of version and the low byte of randomKey;
     * version 0x102 and key 7 give {0x02, 0x07}.
     */
    public static class E2eEntity extends BaseEntity {
        int version;
        int randomKey;

        void setData() {
            data = new byte[] { 0x00, 0x00 };
            data[0] |= (byte)(version & 0xFF);
            data[1] |= (byte)(randomKey & 0xFF);
        }

        E2eEntity(int version, int randomKey) {
            super(EversafeCertInfo.Tag.e_e2e_randomkey);
            this.version = version;
            this.randomKey = randomKey;

            setData();
        }
    }

    /**
     * The payload is the encrypted key with one checksum byte appended. If encryption throws, data
     * stays null and the field goes out with length 0.
     */
    public static class E2eEncryptKeyEntity extends BaseEntity {
        byte[] key;

        E2eEncryptKeyEntity(byte[] key) {
            super(EversafeCertInfo.Tag.e_encryption_key);
            this.key = key;
            setData();
        }

        /**
         * Starts at 0xFF, adds each byte with 8-bit wraparound, then complements the sum. For
         * {0x01, 0x02}: 0xFF+0x01 wraps to 0x00, plus 0x02 gives 0x02, and ~0x02 is 0xFD, so the
         * result is {0x01, 0x02, 0xFD}.
         */
        byte[] appendChecksum(byte[] data) {
            byte calculateChecksum = (byte) 0xFF;
            byte[] rslt;

            for(int i = 0; i < data.length; i++) {
                calculateChecksum += data[i];
            }

            calculateChecksum = (byte)((~calculateChecksum) & 0xFF);

            rslt = new byte[data.length + 1];

            System.arraycopy(data, 0, rslt, 0, data.length);
            rslt[data.length] = calculateChecksum;

            return rslt;
        }

        void setData() {
            try {
                data = EversafeCrypto.encrypt(appendChecksum(key));
            } catch (Exception e) {
                EversafeLog.e(e, TAG, "Eversafe get public key Error");
            }
        }
    }

    /**
     * The status code is narrowed to its low byte.
     */
    public static class StatusEntity extends ByteEntity {
        StatusEntity(EversafeCertInfo.Status serviceStatus) {
            super(EversafeCertInfo.Tag.e_status, (byte) serviceStatus.code);
        }
    }

    /**
     * The payload is JSON text with the version inserted as given; a null version becomes "NONE".
     */
    public static class DependentInfoEntity extends StringEntity {
        private static final String FMT = "{ \"moduleVersion\" : \"%s\"}";

        DependentInfoEntity(String version) {
            super(EversafeCertInfo.Tag.e_dependence_info,
                    String.format(FMT, version == null ? "NONE" : version));
        }
    }

    /**
     * Builds a two-byte bitmap. A code above 255 ORs its high byte into data[0]; any other code
     * ORs its low byte into data[1]. Codes 0x0200 and 0x04 together give {0x02, 0x04}. A threat
     * that throws is logged and skipped, and the rest are still merged.
     */
    public static class ThreatBitmapEntity extends BaseEntity {
        ArrayList<EversafeThreat> threats;

        void setData() {
            data = new byte[] { 0x00, 0x00 };

            for(EversafeThreat threat : threats) {
                try {
                    int threatCode = threat.getThreatType().code;

                    if (threatCode > 255)
                        data[0] |= (byte)((threatCode >> 8) & 0xFF);
                    else
                        data[1] |= (byte)(threatCode & 0xFF);
                } catch(Exception e) {
                    EversafeLog.e(e, TAG, "Thareat Eninity Error.");
                }

            }
        }

        ThreatBitmapEntity(ArrayList<EversafeThreat> threats) {
            super(EversafeCertInfo.Tag.e_threats);
            this.threats = threats;

            setData();
        }
    }

    /**
     * Encodes the int big-endian in four bytes: 258 gives {0x00, 0x00, 0x01, 0x02}, and the -1
     * sentinel gives four 0xFF bytes.
     */
    public static class IntEntity extends BaseEntity {
        int intData;

        void setData() {
            data = new byte[4];

            data[3] = (byte)(intData & 0xFF);
            data[2] = (byte)((intData >> 8) & 0xFF);
            data[1] = (byte)((intData >> 16) & 0xFF);
            data[0] = (byte)((intData >> 24) & 0xFF);
        }

        IntEntity(EversafeCertInfo.Tag tag, int data) {
            super(tag);
            this.intData = data;

            setData();
        }
    }

    public static class ByteEntity extends BaseEntity {
        byte byteData;

        void setData() {
            data = new byte[] { byteData };
        }

        ByteEntity(EversafeCertInfo.Tag tag, byte data) {
            super(tag);
            this.byteData = data;

            setData();
        }
    }

    /**
     * Encodes with the platform default charset. A null string leaves data null, so the field is
     * sent with length 0.
     */
    public static class StringEntity extends BaseEntity {
        String stringData;

        void setData() {
            if(stringData != null) {
                data = stringData.getBytes();
            }
            else {
                data = null;
            }
        }

        StringEntity(EversafeCertInfo.Tag tag, String data) {
            super(tag);
            this.stringData = data;

            setData();
        }
    }

    /**
     * Stores the caller's array reference directly, and setData does nothing. Later changes to
     * that array therefore show up in the serialized output.
     */
    public static class ByteArrayEntity extends BaseEntity {
        void setData() {
        }

        ByteArrayEntity(EversafeCertInfo.Tag tag, byte[] data) {
            super(tag);
            this.data = data;

            setData();
        }
    }

    /**
     * Decodes two hex characters per byte; invalid hex is logged and leaves data null.
     */
    public static class HexStringEntity extends BaseEntity {
        String hexString;

        void setData() {
            try {
                data = Hex.decodeHex(hexString.toCharArray());
            } catch(Exception e) {
                EversafeLog.e(e, TAG, "make HexString Entity Error : " + e.getMessage());
            }
        }

        HexStringEntity(EversafeCertInfo.Tag tag, String hexString) {
            super(tag);
            this.hexString = hexString;

            setData();
        }
    }

    public static class AndroidDeviceIdEntity extends HexStringEntity {


       /**
        * For example, "abc" becomes "0abc" and decodes to {0x0a, 0xbc}. A null id throws from
        * length().
        */
       AndroidDeviceIdEntity(String androidDeviceId) {
           // odd-length ids are zero-padded and tagged as trimmable
           super(androidDeviceId.length() % 2 == 0 ? EversafeCertInfo.Tag.e_android_deviceId :
                                                     EversafeCertInfo.Tag.e_android_deviceId_trimmable,
                androidDeviceId.length() % 2 == 0 ? androidDeviceId : "0" + androidDeviceId);
        }
    }

    /**
     * Requires the hyphenated 8-4-4-4-12 UUID layout. matches() tests the whole string, and the
     * first, second, third and last groups accept only lowercase hex digits, so uppercase input is
     * rejected.
     */
    private static final Pattern uuidPattern = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f\u200c\u200b]{4}-[0-9a-f]{12}$");

    public static class UUIDEntity extends BaseEntity {
        String uuidString;

        /**
         * A null string makes matcher throw, which is caught and reported as not valid.
         */
        protected boolean isValidUUID(String s) {
            try {
                return uuidPattern.matcher(s).matches();
            } catch(Exception e) {
                return false;
            }
        }

        /**
         * Packs the UUID into 16 bytes: the most significant 64 bits, then the least, both
         * big-endian as ByteBuffer writes by default.
         */
        void setData() {
            try {
                if (!isValidUUID(uuidString))
                    throw new Exception("Not invalid Data : " + uuidString);

                UUID uuid = UUID.fromString(uuidString);
                ByteBuffer b = ByteBuffer.wrap(new byte[16]);
                b.putLong(uuid.getMostSignificantBits());
                b.putLong(uuid.getLeastSignificantBits());
                data = b.array();
            } catch(Exception e) {
                EversafeLog.e(e, TAG, "make uuid Entity Error : " + e.getMessage());
            }
        }

        UUIDEntity(EversafeCertInfo.Tag tag, String uuid) {
            super(tag);


            this.uuidString = uuid;

            setData();
        }
    }

    /**
     * The payload is the Base64 text (NO_WRAP) of a SHA-256 over the raw bytes of the archive's
     * manifest entry; a 32-byte digest gives 44 characters. When the digest fails, the empty array
     * encodes to an empty payload.
     */
    public static class APKDigestEntity extends BaseEntity {
        private final String MANIFEST_PATH = "META-INF/MANIFEST.MF";

        String apkPath;

        void setData() {
            try {
                data = android.util.Base64.encode(getAppDigest(apkPath), android.util.Base64.NO_WRAP);
            } catch (NullPointerException e) {
                EversafeLog.e(e, TAG, "Failed to create app digest");
            } catch (Exception e) {
                EversafeLog.e(e, TAG, "App digest Error");
            }
        }

        private byte[] getAppDigest(String apkPath) {
            try {
                ZipFile manifestZipFile = new ZipFile(apkPath);
                // If the archive has no manifest entry, getEntry returns null, getInputStream
                // fails, and the method falls through to the empty array.
                InputStream is = manifestZipFile.getInputStream(manifestZipFile.getEntry(MANIFEST_PATH));
                MessageDigest md = MessageDigest.getInstance(DEFAULT_ALGORITHM);

                int byteRead = 0;
                byte[] buffer = new byte[1024];
                while ((byteRead = is.read(buffer)) != -1) {
                    md.update(buffer, 0, byteRead);
                }
                manifestZipFile.close();
                is.close();

                return md.digest();
            } catch (Exception ignored) {
                EversafeLog.e(TAG, "Create APKDigest Failed, %s : %s", apkPath, MANIFEST_PATH);
            }
            return new byte[0];
        }

        APKDigestEntity(String appSourcePath) {
            super(EversafeCertInfo.Tag.e_android_package_digest);

            this.apkPath = appSourcePath;

            setData();
        }
    }

    /**
     * Shares the e_android_package_digest tag with APKDigestEntity, so whichever of the two is put
     * last is the one kept. The digest covers normalized manifest lines rather than the raw file.
     */
    public static class AABDigestEntity extends BaseEntity {
        private final String MANIFEST_PATH = "META-INF/MANIFEST.MF";

        String apkPath;

        void setData() {
            try {
                byte[] aabDigest = getAabDigest(apkPath);
                if (aabDigest.length == 0) {
                    EversafeLog.d(TAG, "aabDigest length is zero");
                } else {
                    EversafeLog.d(TAG, "getAabDigest : " + bytesToHexString(aabDigest));
                }
                data = android.util.Base64.encode(aabDigest, android.util.Base64.NO_WRAP);
            } catch (NullPointerException e) {
                EversafeLog.d(e, TAG, "Failed to create aab digest");
            } catch (Exception e) {
                EversafeLog.e(e, TAG, "AAB digest Error");
            }
        }

        /**
         * Writes two lowercase hex digits per byte, e.g. {0x0a, (byte)0xff} gives "0aff".
         */
        private String bytesToHexString(byte[] bytes) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                sb.append(String.format("%02x", bytes[i] & 0xff));
            }
            return sb.toString();
        }

        private byte[] getAabDigest(String apkPath) {
            try {
                ZipFile manifestZipFile = new ZipFile(apkPath);
                InputStream is = manifestZipFile.getInputStream(manifestZipFile.getEntry(MANIFEST_PATH));
                MessageDigest md = MessageDigest.getInstance(DEFAULT_ALGORITHM);

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                LinkedList<String> manifestLines = new LinkedList<>();
                String line;
                EversafeLog.d(TAG, "getAabDigest Start");
                // Unfolds manifest continuation lines. A line starting with a space is joined to
                // the previous line after its first whitespace character is removed, so "Name:
                // res/a" followed by " b.xml" becomes "Name: res/ab.xml". If the very first line
                // is a continuation, removeLast on the empty list throws and the empty digest is
                // returned.
                while (true) {
                    line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    // Blank lines are dropped, so section boundaries do not affect the digest.
                    if (line == null || line.length() <= 0) {
                        continue;
                    }
                    if (line.startsWith(" ")) {
                        String prev = manifestLines.removeLast();
                        manifestLines.add(prev.concat(line.replaceFirst("\\s", "")));
                    } else {
                        manifestLines.add(line);
                    }
                }
                manifestZipFile.close();
                is.close();
                bufferedReader.close();

                // When a line names an excluded entry, the line after it is consumed too. This
                // assumes each such name is followed by exactly one attribute line; a matching
                // name on the last line makes next() throw, which yields the empty digest.
                Iterator<String> iterator = manifestLines.iterator();
                while (iterator.hasNext()) {
                    line = iterator.next();
                    // contains matches anywhere in the line, so entries under AndroidManifest.xml,
                    // res/, lib/ and resources.arsc are all excluded.
                    if (line.contains("Name: AndroidManifest.xml") || line.contains("Name: res/") ||
                            line.contains("Name: lib/") || line.contains("Name: resources.arsc")) {
                        iterator.next();
                    } else {
                        // Each kept line is hashed followed by the platform line separator, so the
                        // result depends on that separator, not on the file's own line endings.
                        md.update(line.getBytes());
                        md.update(System.lineSeparator().getBytes());
                    }
                }

                byte[] digest = md.digest();
                EversafeLog.d(TAG, "getAabDigest : " + bytesToHexString(digest));
                return digest;
            } catch (Exception ignored) {
                EversafeLog.e(TAG, "Create AABDigest Failed, %s : %s", apkPath, MANIFEST_PATH);
            }
            return new byte[0];
        }

        AABDigestEntity(String appSourcePath) {
            super(EversafeCertInfo.Tag.e_android_package_digest);

            this.apkPath = appSourcePath;

            setData();
        }
    }

    /**
     * Same normalization as AABDigestEntity, except that lib/ entries stay in the digest and the
     * result goes under e_android_arm64_digest.
     */
    public static class ARM64DigestEntity extends BaseEntity {
        private final String MANIFEST_PATH = "META-INF/MANIFEST.MF";

        String apkPath;

        void setData() {
            try {
                data = android.util.Base64.encode(getAppDigest(apkPath), android.util.Base64.NO_WRAP);
            } catch (NullPointerException e) {
                EversafeLog.e(e, TAG, "Failed to create arm64 digest");
            } catch (Exception e) {
                EversafeLog.e(e, TAG, "arm64 digest Error");
            }
        }

        private byte[] getAppDigest(String apkPath) {
            try {
                ZipFile manifestZipFile = new ZipFile(apkPath);
                InputStream is = manifestZipFile.getInputStream(manifestZipFile.getEntry(MANIFEST_PATH));
                MessageDigest md = MessageDigest.getInstance(DEFAULT_ALGORITHM);

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                LinkedList<String> manifestLines = new LinkedList<>();
                String line;
                EversafeLog.d(TAG, "getAabDigest Start");
                while (true) {
                    line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    if (line == null || line.length() <= 0) {
                        continue;
                    }
                    if (line.startsWith(" ")) {
                        String prev = manifestLines.removeLast();
                        manifestLines.add(prev.concat(line.replaceFirst("\\s", "")));
                    } else {
                        manifestLines.add(line);
                    }
                }
                manifestZipFile.close();
                is.close();
                bufferedReader.close();

                Iterator<String> iterator = manifestLines.iterator();
                while (iterator.hasNext()) {
                    line = iterator.next();
                    // lib/ is deliberately absent from this list, so native library entries count
                    // toward this digest.
                    if (line.contains("Name: AndroidManifest.xml") || line.contains("Name: res/") ||
                            line.contains("Name: resources.arsc")) {
                        iterator.next();
                    } else {
                        md.update(line.getBytes());
                        md.update(System.lineSeparator().getBytes());
                    }
                }
                return md.digest();
            } catch (Exception ignored) {
                EversafeLog.e(TAG, "Create ARM64Digest Failed, %s : %s", apkPath, MANIFEST_PATH);
            }
            return new byte[0];
        }

        ARM64DigestEntity(String appSourcePath) {
            super(EversafeCertInfo.Tag.e_android_arm64_digest);

            this.apkPath = appSourcePath;

            setData();
        }
    }

    /**
     * The payload is the Base64 text of a SHA-256 over the app's first signing certificate. It is
     * empty when the lookup fails.
     */
    public static class SignatureDigestEntity extends BaseEntity {
        Context context;

        void setData() {
            try {
                byte[] signatureDigest = getSignatureDigest(context);

                if (signatureDigest.length == 0) {
                    EversafeLog.d(TAG, "signatureDigest length is zero");
                }

                data = android.util.Base64.encode(signatureDigest, android.util.Base64.NO_WRAP);
            } catch (NullPointerException e) {
                EversafeLog.d(e, TAG, "Failed to create signature digest");
            } catch (Exception e) {
                EversafeLog.e(e, TAG, "Signature digest Error");
            }
        }

        /**
         * Takes element 0 of the signatures array from a GET_SIGNATURES lookup made through the
         * helper.
         */
        private final byte[] getFirstSignatureBeforeApi28(Context context) throws PackageManager.NameNotFoundException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            DeprecatedAndroidApiHelper.PackageManager pm = new DeprecatedAndroidApiHelper.PackageManager(context.getPackageManager());

            //noinspection deprecation
            return pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
        }

        /**
         * With several signers, element 0 of the APK content signers is used; otherwise element 0
         * of the signing certificate history.
         */
        private final byte[] getFirstSignatureFromApi28(Context context) throws PackageManager.NameNotFoundException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            DeprecatedAndroidApiHelper.PackageManager pm = new DeprecatedAndroidApiHelper.PackageManager(context.getPackageManager());

            SigningInfo sigInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;

            android.content.pm.Signature sig = null;
            if (sigInfo.hasMultipleSigners()) {
                sig = sigInfo.getApkContentsSigners()[0];
            } else {
                sig = sigInfo.getSigningCertificateHistory()[0];
            }

            return sig.toByteArray();
        }

        private byte[] getSignatureDigest(Context context) {

            DeprecatedAndroidApiHelper.PackageManager packageManager = new DeprecatedAndroidApiHelper.PackageManager(context.getPackageManager());
            MessageDigest md;

            try {
                md = MessageDigest.getInstance(DEFAULT_ALGORITHM);

                // Chooses the signing-certificate API on Android 9 (P) and later, and the older
                // signatures API below it.
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    md.update(getFirstSignatureFromApi28(context));
                }
                else {
                    md.update(getFirstSignatureBeforeApi28(context));
                }

                return md.digest();
            } catch (Exception e) {
                EversafeLog.e(TAG, "Create SignatureDigest Failed");
            }

            return new byte[0];
        }

        SignatureDigestEntity(Context context) {
            super(EversafeCertInfo.Tag.e_android_signature_digest);

            this.context = context;

            setData();
        }
    }

    /**
     * Writes the tag code's low byte, a one-byte length, and the payload cut to at most 255 bytes;
     * a 300-byte payload is sent as length 0xFF plus its first 255 bytes. A null payload is
     * written as length 0 with no body. It returns null on error, which makes the caller's write
     * throw.
     */
    static byte[] entityToByte(Entity entity) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int length = 0;

            output.write((byte)entity.getTag().code);

            byte[] bytes = entity.toByteArray();
            if(bytes != null) {
                length = bytes.length > 255 ? 255 : bytes.length;
            }

            output.write((byte)length);
            if(bytes != null) {
                output.write(bytes, 0, length);
            }

            output.close();

            return output.toByteArray();

        } catch(Exception e) {
            EversafeLog.e(e, TAG, "Entity to byte[] error");
        }

        return null;
    }

    /**
     * The listener runs on every call, before anything is written, so entities it changes on this
     * encoder appear in the result. A status entity with code 0 produces {0x02, tag, 0x01, 0x00}.
     * Any failure, including a null returned by entityToByte, makes the whole result null.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            if(completeCallbackListener!= null)
                completeCallbackListener.onCompleted();

            output.write(VERSION);

            Entity entity;

            for (Map.Entry<Tag, Entity> entry : entities.entrySet()) {
                entity = entry.getValue();

                output.write(entityToByte(entity));
            }

            output.close();

            return output.toByteArray();
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Returns null if encoding throws.
     */
    public String toBase64String() {
        try {
            return Base64.encodeBase64String(toByteArray());
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Null until one of the putE2e methods has run.
     */
    public String getLiteCryptoContext() {
        return this.liteCryptoContext;
    }

    public interface OnCompleteCallbackListener {
        void onCompleted();
    }

    private OnCompleteCallbackListener completeCallbackListener;

    /**
     * Holds one listener at a time; passing null stops the callback.
     */
    public void setOnCompleteCallbackListener(OnCompleteCallbackListener completeCallbackListener) {
        this.completeCallbackListener = completeCallbackListener;
    }
}
