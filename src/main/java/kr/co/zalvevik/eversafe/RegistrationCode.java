/*
 * Builds a registration byte code that identifies the app and its version. The constructor reads
 * this package's PackageInfo and replaces its version name and version code with the supplied
 * values when they are not null. It then encodes the app id and a "name(code)" version string as
 * tag-length-value entities. init joins a leading format byte and the two entities into byteCode,
 * which getCode returns.
 */
package kr.co.zalvevik.eversafe;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

import kr.co.zalvevik.eversafe.daah.DeprecatedAndroidApiHelper;

public final class RegistrationCode {

    private String registrationCode = null;

    final static byte TAG_APPID = 0x01;


    final static byte TAG_APPVERSION = 0x02;


    /**
     * First byte of the code, marking the layout of what follows.
     */
    static final byte VERSION_CODE = 0x01;



    private byte[] byteCode = null;

    final private RegistrationEntity APP_ID_ENTITY;
    final private RegistrationEntity APPVERSION_ENTITY;

    private String allId;

    private Context context;

    private String versionName;
    private String versionCode;

    /**
     * Gives version strings like "1.2(3)" from versionName 1.2 and version code 3.
     */
    private final static String FMT_APPVERSION = "%s(%d)";


    RegistrationCode(Context context, String versionName, String versionCode, String allId) throws Exception  {
        this.context = context;
        this.versionName = versionName;
        this.versionCode = versionCode;

        DeprecatedAndroidApiHelper.PackageManager pm = new DeprecatedAndroidApiHelper.PackageManager(context.getPackageManager());

        PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);

        DeprecatedAndroidApiHelper.PackageInfo packageInfoWrap = new DeprecatedAndroidApiHelper.PackageInfo(packageInfo);

        // A null versionName keeps the one from the installed package; the same holds for
        // versionCode below.
        if (versionName != null) {
            ((PackageInfo) packageInfoWrap.getObject()).versionName = versionName;
        }

        if (versionCode != null) {
            // versionCode must be a decimal number; otherwise parseLong throws
            // NumberFormatException and construction fails.
            packageInfoWrap.setLongVersionCode(Long.parseLong(versionCode));
        }

        APP_ID_ENTITY = RegistrationEntity.of(TAG_APPID, allId);

        // Locale.ENGLISH keeps the code digits as ASCII whatever the device locale is.
        APPVERSION_ENTITY = RegistrationEntity.of(TAG_APPVERSION, String.format(Locale.ENGLISH, FMT_APPVERSION, ((PackageInfo) packageInfoWrap.getObject()).versionName, packageInfoWrap.getLongVersionCode()));

        init();

    }

    private void init() {
        // Sizes the buffer exactly to one version byte plus both entities, so buffer.array() has
        // no spare bytes.
        ByteBuffer buffer = ByteBuffer.allocate(1 + APP_ID_ENTITY.len() + APPVERSION_ENTITY.len());

        buffer.put(VERSION_CODE);
        buffer.put(APP_ID_ENTITY.toByteArray());
        buffer.put(APPVERSION_ENTITY.toByteArray());

        this.byteCode = buffer.array();

    }


    protected final byte[] getCode() {
        return byteCode;
    }

    /**
     * One entry, laid out as a tag byte, a length byte, then the UTF-8 value bytes.
     */
    static class RegistrationEntity {
        byte[] byteData = null;

        static final RegistrationEntity of(final byte tag, final String value) {
            return new RegistrationEntity(tag, value);
        }

        private RegistrationEntity(final byte tag, final String value) {
            try {
                initData(tag, value);
            } catch (IOException ex) {

            }

        }

        private void initData(final byte tag, final String value) throws IOException {
            ByteArrayOutputStream stream = null;

            try {
                stream = new ByteArrayOutputStream();
                stream.write(tag); //identification
                // The length is the value's char count; e.g. "ab" under TAG_APPID gives bytes 01
                // 02 followed by the bytes of a and b.
                byte valueLen = intToByte(value.length());
                stream.write(valueLen); //length8
                // Lengths above 255 become 0, and then no value bytes are written, so the entity
                // is just the tag and a zero.
                if (valueLen != 0)
                    stream.write(value.getBytes("UTF8")); //value
                byteData = stream.toByteArray();

            } catch (IOException ex) {
                if (stream != null)
                    stream.close();
            }

        }

        int len() {
            return byteData.length;
        }

        private byte intToByte(final int value) {
            // Covers 0 to 255; values from 128 to 255 wrap to negative bytes, but write() stores
            // the low eight bits, so the stored length still reads correctly as unsigned.
            if (value > 0xFF)
                return 0x00;
            else
                return (byte) value;
        }

        byte[] toByteArray() {
            return byteData;
        }

    }

}
