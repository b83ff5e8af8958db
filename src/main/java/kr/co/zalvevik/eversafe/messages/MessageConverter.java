package kr.co.zalvevik.eversafe.messages;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kr.co.zalvevik.eversafe.EversafeThreat;
import kr.co.zalvevik.eversafe.antivirus.EversafeDashboardActivity.ChildPageType;

/**
 * Turns the SDK's threat and error texts into the app's local ones. Texts are the app's "es_*"
 * string resources, looked up by name in the app's package. With localLang the threat and session
 * error texts are replaced by the local ones; otherwise the given text stays. A code with no local
 * text, or a resource the app lacks, also keeps the given text.
 */
public final class MessageConverter {

    /** Threat code (EversafeThreat code, upper case) to resource name. */
    private static final Map<String, String> THREAT_RESOURCES = new HashMap<>();
    /** Session error code, characters 4 to 6 of "#NN-CCC text", to resource name. */
    private static final Map<Integer, String> ERROR_RESOURCES = new HashMap<>();

    static {
        THREAT_RESOURCES.put("OS", "es_os");
        THREAT_RESOURCES.put("OS_EMERGENCY", "es_os");
        THREAT_RESOURCES.put("WIFI", "es_wifi");
        THREAT_RESOURCES.put("ADB", "es_adb");
        THREAT_RESOURCES.put("APP", "es_app");
        THREAT_RESOURCES.put("DEBUGGER", "es_debugger");
        THREAT_RESOURCES.put("USB", "es_usb");
        THREAT_RESOURCES.put("C-ROM", "es_c_rom");
        THREAT_RESOURCES.put("PROXY", "es_proxy");
        THREAT_RESOURCES.put("EMULATOR", "es_emulate");
        THREAT_RESOURCES.put("REMOTE_INST", "es_remote_inst");
        THREAT_RESOURCES.put("REMOTE_RUN", "es_remote_run");
        THREAT_RESOURCES.put("UNKNOWN", "es_unknown");

        ERROR_RESOURCES.put(401, "es_non_registered");
        ERROR_RESOURCES.put(900, "es_black_device");
        ERROR_RESOURCES.put(901, "es_loss");
        ERROR_RESOURCES.put(902, "es_init_timeout");
        ERROR_RESOURCES.put(903, "es_module_error");
        ERROR_RESOURCES.put(999, "es_unknown");
    }

    private final Context context;
    private final boolean localLang;

    public MessageConverter(Context context, boolean localLang) {
        this.context = context;
        this.localLang = localLang;
    }

    /**
     * The app's string of that name, or null when the app has none.
     */
    private String getString(String name) {
        if (context == null || name == null) {
            return null;
        }
        // getPackageName() is the package the resources were packaged with.
        final int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            return null;
        }
        return context.getString(id);
    }

    /**
     * @param message session error text in the form "#NN-CCC text"
     * @return the local text of code CCC with localLang, else the given text
     */
    public String convertSessionErrorMessage(String message) {
        if (!localLang || message == null || message.length() < 7) {
            return message;
        }
        final int code;
        try {
            code = Integer.parseInt(message.substring(4, 7));
        } catch (NumberFormatException e) {
            return message;
        }
        final String local = getString(ERROR_RESOURCES.get(code));
        return local != null ? local : message;
    }

    /**
     * The app's text of the message, or its default text when the app has none.
     */
    public String getResourceString(DefaultMessage message) {
        final String local = getString(message.resourceName);
        return local != null ? local : message.defaultText;
    }

    /**
     * With localLang, replaces each threat's description by the local text of its code.
     */
    public void convertThreatsMessage(ArrayList<EversafeThreat> threats) {
        if (!localLang || threats == null) {
            return;
        }
        for (EversafeThreat threat : threats) {
            final String code = threat.getCode();
            if (code == null) {
                continue;
            }
            final String local = getString(THREAT_RESOURCES.get(code.toUpperCase(Locale.ROOT)));
            if (local != null) {
                threat.setLocalizedDescription(local);
            }
        }
    }

    /**
     * Title of an antivirus page; falls back to the page's own subject.
     */
    public String convertAVSubject(ChildPageType type) {
        return convertAVText(type, "es_av_detect", "es_av_allow", type.subject);
    }

    /**
     * Description of an antivirus page; falls back to the page's own description.
     */
    public String convertAVDescription(ChildPageType type) {
        return convertAVText(type, "es_av_detect_desc", "es_av_allow_desc", type.description);
    }

    /**
     * The app's text for the virus or the white page, or the fallback for another page or a
     * missing resource.
     */
    private String convertAVText(ChildPageType type, String virusName, String whiteName, String fallback) {
        String local = null;
        if (type == ChildPageType.e_virus) {
            local = getString(virusName);
        } else if (type == ChildPageType.e_white) {
            local = getString(whiteName);
        }
        return local != null ? local : fallback;
    }
}
