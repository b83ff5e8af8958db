package kr.co.zalvevik.eversafe;

import java.io.File;
import java.io.InputStream;
import java.security.GeneralSecurityException;

/**
 * Decryption of the engine's encrypted module asset for Eversafe.findBasicFile.
 */
final class Crypto {

    private Crypto() {
    }

    /**
     * The engine's module is encrypted with a key that is hidden from this source, so it cannot be
     * decrypted here: this always throws, and findBasicFile then returns null. No file is written.
     */
    static void decryptAES(InputStream input, File output) throws GeneralSecurityException {
        throw new GeneralSecurityException("The engine's module cannot be decrypted here");
    }
}
