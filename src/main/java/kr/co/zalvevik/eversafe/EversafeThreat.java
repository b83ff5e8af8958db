/*
 * Turns a bitmask of locally detected states into a JSON array of threat objects, and wraps one
 * such object to read its code, description and related items. createThreats reports a flag only
 * when the policy mask enables it, and builds each entry through the string constructor. The
 * accessors read keys named in Field and return null or an empty list when a key is missing.
 */
package kr.co.zalvevik.eversafe;

import java.util.ArrayList;

import kr.co.zalvevik.eversafe.cert.EversafeCertInfo;
import kr.co.zalvevik.eversafe.log.EversafeLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bit flags for locally detected device states. createThreats tests the OS and emulator groups
 * with the hex masks 0x0f and 0x1800, so a value changed here must also be changed there.
 */
@SuppressWarnings("unused")
public class EversafeThreat {
    // OS
    private static final int OS = 1 << 0;
    private static final int OS_N = 1 << 1;
    private static final int OS_H = 1 << 2;
    private static final int OS_EM = 1 << 3;
    // WIFI
    private static final int WIFI = 1 << 4;
    private static final int ADB = 1 << 6;
    // APP
    private static final int APP = 1 << 8;
    private static final int DEBUGGER = 1 << 7;

    private static final int USB = 1 << 5;
    private static final int C_ROM = 1 << 9;
    private static final int PROXY = 1 << 10;
    // EMULATOR
    private static final int EMULATOR_N = 1 << 11;
    private static final int EMULATOR_H = 1 << 12;


    /**
     * Each single flag needs its bit set in both scanResult and policy: scanResult 0x50 (WIFI and
     * ADB) with policy 0x10 reports only WIFI.
     */
    static String createThreats(int scanResult, int policy) {
        // Zero in both masks skips the logging as well as the building.
        if ((scanResult | policy) == 0) {
            return null;
        }
        EversafeLog.i("createThreats", "scanResult %d ,  policy %d ", scanResult, policy);

        JSONArray jsonArray = new JSONArray();

        // The OS group matches when any of its four bits is set in each mask, not necessarily the
        // same bit: scanResult OS_N (2) with policy OS_EM (8) still reports OS.
        if((scanResult & 0x0f) != 0 && (policy & 0x0f) != 0 ) {
            jsonArray.put(new EversafeThreat("OS", "local_detected").json);
        }

        if((scanResult & WIFI) == WIFI && (policy & WIFI) == WIFI ) {
            jsonArray.put(new EversafeThreat("WIFI", "local_detected").json);
        }

        if((scanResult & ADB) == ADB && (policy & ADB) == ADB) {
            jsonArray.put(new EversafeThreat("ADB", "local_detected").json);
        }

        if((scanResult & APP) == APP && (policy & APP) == APP) {
            jsonArray.put(new EversafeThreat("APP", "local_detected").json);
        }

        if((scanResult & DEBUGGER) == DEBUGGER && (policy & DEBUGGER) == DEBUGGER) {
            jsonArray.put(new EversafeThreat("DEBUGGER", "local_detected").json);
        }

        if((scanResult & USB) == USB && (policy & USB) == USB) {
            jsonArray.put(new EversafeThreat("USB", "local_detected").json);
        }

        // The reported code is written with a hyphen, unlike the constant name.
        if((scanResult & C_ROM) == C_ROM && (policy & C_ROM) == C_ROM) {
            jsonArray.put(new EversafeThreat("C-ROM", "local_detected").json);
        }

        if((scanResult & PROXY) == PROXY && (policy & PROXY) == PROXY) {
            jsonArray.put(new EversafeThreat("PROXY", "local_detected").json);
        }

        // The same any-bit rule applies to EMULATOR_N and EMULATOR_H.
        if((scanResult & 0x1800) != 0 && (policy & 0x1800) != 0 ) {
            jsonArray.put(new EversafeThreat("EMULATOR", "local_detected").json);
        }


        // A pair with no match, such as scanResult ADB with policy WIFI, passes the first check
        // but still returns null.
        return jsonArray.length() == 0 ? null : jsonArray.toString();
    }

    private final JSONObject json;

    /**
     * Keeps the given object itself, so later changes to it show through the accessors.
     */
    protected EversafeThreat( JSONObject json ) {
        this.json = json;
    }

    protected EversafeThreat( String code, String localizedDescription ) {
        this.json = new JSONObject();

        try {
            this.json.put( Field.code, code );
            this.json.put( Field.localized_description, localizedDescription );
        }
        catch ( JSONException e ) {
        }
    }

    public String getCode() {
        try {
            return this.json.getString( Field.code );
        }
        catch ( JSONException e ) {
            return null;
        }
    }

    /**
     * A missing code gives unknown without calling ThreatType.get.
     */
    public EversafeCertInfo.ThreatType getThreatType () {

        String code = getCode();
        if ( null != code ) {
            return EversafeCertInfo.ThreatType.get( code );
        }

        return EversafeCertInfo.ThreatType.unknown;
    }

    public String getLocalizedDescription() {
        try {
            return this.json.getString( Field.localized_description );
        }
        catch ( JSONException e ) {
            return null;
        }
    }

    public void setLocalizedDescription( String localizedDescription ) {
        try {
            this.json.put( Field.localized_description, localizedDescription );
        }
        catch ( JSONException e ) {
        }
    }

    public ArrayList<String> getRelevantItems() {
        ArrayList<String> relevantItemList = new ArrayList<>();

        try {
            // A missing key throws JSONException, which leaves the list empty; each element is
            // added as its toString text.
            JSONArray jsonArray = this.json.getJSONArray( Field.relevant_items );
            if ( null != jsonArray ) {
                for ( int i = 0; i < jsonArray.length(); i++ ) {
                    relevantItemList.add( jsonArray.get( i ).toString() );
                }
            }
        }
        catch ( JSONException e ) {
        }

        return relevantItemList;
    }

    @Override
    public String toString() {
        return this.json.toString();
    }

    /**
     * JSON key names shared by the constructors and the accessors.
     */
    private static class Field {
        public static final String code                       = "code";
        public static final String localized_description      = "localized_description";
        public static final String relevant_items             = "relevant_items";
    }
}
