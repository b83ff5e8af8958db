/*
 * Checked exception that the secure storage code raises when file digests or storage setup fail;
 * it carries an optional message and cause.
 */
package kr.co.zalvevik.eversafe.secureStorage;

public class GeneralSecureStorageException extends java.lang.Exception {
    public GeneralSecureStorageException() {}

    public GeneralSecureStorageException(String message) {
        super(message);
    }

    public GeneralSecureStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
