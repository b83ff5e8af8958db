/*
 * Immutable holder for three environment values: a server string, a "main SIT" string and an
 * integer Eversafe status, all set once in the constructor.
 */
package jp.co.cyvatro.sbitoshinapp.bean;

public class EnvironmentBean {

    private final String server;
    private final String mainSit;
    private final int eversafeStatus;

    public EnvironmentBean(String server, String mainSit, int eversafeStatus) {
        this.server = server;
        this.mainSit = mainSit;
        this.eversafeStatus = eversafeStatus;
    }

    public int getEversafeStatus() {
        return eversafeStatus;
    }

    public String getMainSit() {
        return mainSit;
    }

    public String getServer() {
        return server;
    }
}
