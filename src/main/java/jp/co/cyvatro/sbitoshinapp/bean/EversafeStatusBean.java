package jp.co.cyvatro.sbitoshinapp.bean;

/**
 * An Eversafe on/off choice of the environment screen: its display name and its status code.
 */
public class EversafeStatusBean {

    private final String name;
    private final int code;

    public EversafeStatusBean(String name, int code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }
}
