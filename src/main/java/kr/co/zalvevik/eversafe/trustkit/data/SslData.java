package kr.co.zalvevik.eversafe.trustkit.data;

/**
 * The pinning set up for one host: base64 SHA-256 hashes of accepted SubjectPublicKeyInfo.
 */
public final class SslData {
    private final String host;
    private final String[] hashes;

    /**
     * @param host   the pinned host
     * @param unused not used; EversafeContext passes null
     * @param hashes base64 SHA-256 hashes of the accepted public keys
     */
    public SslData(String host, Object unused, String[] hashes) {
        this.host = host;
        this.hashes = hashes;
    }

    public String getHost() {
        return host;
    }

    public String[] getHashes() {
        return hashes;
    }
}
