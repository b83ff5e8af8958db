package kr.co.zalvevik.eversafe;

/**
 * Callback of EversafeHelper.getEncryptionContext.
 */
public interface EncryptionContextAction {
    /**
     * @param context the encryption context, or null when none could be had
     */
    void doAction(EncryptionContext context);
}
