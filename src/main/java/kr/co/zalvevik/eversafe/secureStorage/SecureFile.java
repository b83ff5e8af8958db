/*
 * Encrypts a file as it is written and decrypts it as it is read, and refuses to read a file whose
 * bytes no longer match the MD5 digest recorded when it was written. Builder collects a file, a
 * storage info string and a Context. The constructor sets up SecureStorageCrypto from the info
 * string, hands it the device's ANDROID_ID and opens a SecureSharedPreferences store that maps
 * file names to digests. Writing through openEncryptFileOutput and closing the stream records the
 * digest, and only after that can openDecryptFileInput open the file. The returned streams
 * subclass the file streams but send all data through cipher streams.
 */
package kr.co.zalvevik.eversafe.secureStorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import kr.co.zalvevik.eversafe.components.base64.Base64;
import kr.co.zalvevik.eversafe.secureStorage.crypto.SecureStorageCrypto;

public final class SecureFile {

    /**
     * Name of the preferences store that holds one digest per encrypted file, keyed by file name
     * only, so files with the same name in different directories share one entry.
     */
    private static final String DIGEST_FILE_NAME = "__eversafe_security_file__";

    private final File mFile;
    private final EncryptedFileDigestChecker encryptedFileDigestChecker;
    private final SecureStorageCrypto mSecureStorageCrypto;

    /**
     * Holds the constructor arguments; build() runs the constructor, so setup failures surface
     * there as GeneralSecureStorageException.
     */
    public static final class Builder {
        File mFile;
        String mSecureStorageInfo;
        Context mContext;

        public Builder(File file, String secureStorageInfo, Context context) {
            mFile = file;
            mSecureStorageInfo = secureStorageInfo;
            mContext = context;
        }

        public SecureFile build() throws GeneralSecureStorageException {
            return new SecureFile(mFile, mSecureStorageInfo, mContext);
        }
    }

    private SecureFile(File file, String secureStorageInfo, Context context) throws GeneralSecureStorageException {
        mSecureStorageCrypto = new SecureStorageCrypto(secureStorageInfo);

        // The "" + prefix turns a null ANDROID_ID into the string "null" rather than passing null.
        mSecureStorageCrypto.isValidDeviceId("" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        mFile = file;
        SharedPreferences sharedPreferences = SecureSharedPreferences.create(DIGEST_FILE_NAME, context, secureStorageInfo);

        encryptedFileDigestChecker = new EncryptedFileDigestChecker(sharedPreferences);
    }

    /**
     * Only new files are accepted, so an existing file is never overwritten or appended to. The
     * returned stream shares the FileOutputStream's descriptor, while writes go through the cipher
     * stream layered on top of it.
     */
    public FileOutputStream openEncryptFileOutput() throws IOException, GeneralSecureStorageException {
        if (mFile.exists()) {
            throw new IOException("output file already exists, please use a new file: " + mFile.getName());
        }

        FileOutputStream os = new FileOutputStream(mFile);
        CipherOutputStream cos = mSecureStorageCrypto.getCipherOutputStream(os);

        // onClose cannot throw checked exceptions, so a digest failure is rethrown from close() as
        // an unchecked SecurityException.
        return new EncryptedFileOutputStream(os.getFD(), cos, new OnFileCloseListener() {
            @Override
            public void onClose() {
                try {
                    encryptedFileDigestChecker.setDigest(mFile);
                } catch (GeneralSecureStorageException e) {
                    throw new SecurityException("Could not set digest.");
                }
            }
        });
    }

    /**
     * The checks run in order, existence first and then the digest. A file with no stored digest
     * fails, so it must first be written and closed through openEncryptFileOutput of a SecureFile
     * for the same file name.
     */
    public FileInputStream openDecryptFileInput() throws IOException, GeneralSecureStorageException {
        if (!mFile.exists()) {
            throw new IOException("file doesn't exist: " + mFile.getName());
        }


        if (!encryptedFileDigestChecker.isValid(mFile)) {
            throw new GeneralSecureStorageException("Could not check your file digest.");
        }

        FileInputStream is = new FileInputStream(mFile);
        CipherInputStream cis = mSecureStorageCrypto.getCipherInputStream(is);

        return new EncryptedFileInputStream(is.getFD(), cis);
    }

    /**
     * Records and compares MD5 digests of the encrypted bytes on disk, not of the plaintext.
     */
    private static final class EncryptedFileDigestChecker {
        private final SharedPreferences sharedPreferences;

        EncryptedFileDigestChecker(SharedPreferences sharedPreferences) throws GeneralSecureStorageException {
            this.sharedPreferences = sharedPreferences;
        }

        /**
         * Reads the file into a 512-byte buffer and feeds that whole buffer to MD5 on each pass.
         * An IOException is rethrown carrying only its message, and a missing MD5 provider becomes
         * GeneralSecureStorageException.
         */
        byte[] getDigest(File file) throws IOException, GeneralSecureStorageException {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    byte[] buf = new byte[512];

                    while (fileInputStream.read(buf) != -1) {
                        md.update(buf);
                    }
                }

                return md.digest();
            } catch (IOException e) {
                throw new IOException(e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                throw new GeneralSecureStorageException(e.getMessage());
            }
        }

        /**
         * Returns false when no digest is stored for this file name; otherwise it recomputes the
         * digest and compares the two Base64 strings. A read error becomes
         * GeneralSecureStorageException.
         */
        boolean isValid(File file) throws GeneralSecureStorageException {
            String fileDigest = sharedPreferences.getString(file.getName(), null);

            if (fileDigest != null) {
                try {
                    byte[] currentDigest = getDigest(file);
                    return fileDigest.equals(Base64.encodeBase64String(currentDigest));
                } catch (IOException e) {
                    throw new GeneralSecureStorageException("Could not valid file digest.");
                }
            }

            return false;
        }

        /**
         * Replaces any earlier digest for the same file name. apply() writes in the background,
         * but later reads from the same store already see the new value.
         */
        void setDigest(File file) throws GeneralSecureStorageException {
            try {
                sharedPreferences.edit().putString(file.getName(), Base64.encodeBase64String(getDigest(file))).apply();
            } catch (IOException e) {
                throw new GeneralSecureStorageException("Could not set file digest.");
            }
        }
    }

    /**
     * Callback that EncryptedFileOutputStream runs after its cipher stream has closed.
     */
    interface OnFileCloseListener {
        void onClose();
    }

    /**
     * Acts as a FileInputStream for callers, but every read, skip, mark and close goes to the
     * wrapped decrypting stream; super only receives the descriptor the plain stream already
     * opened.
     */
    private static final class EncryptedFileInputStream extends FileInputStream {
        private final InputStream mEncryptedInputStream;

        EncryptedFileInputStream(FileDescriptor fd, InputStream eis) {
            super(fd);
            mEncryptedInputStream = eis;
        }

        @Override
        public int read() throws IOException {
            return mEncryptedInputStream.read();
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return mEncryptedInputStream.read(buffer);
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            return mEncryptedInputStream.read(buffer, offset, count);
        }

        @Override
        public long skip(long n) throws IOException {
            return mEncryptedInputStream.skip(n);
        }

        @Override
        public int available() throws IOException {
            return mEncryptedInputStream.available();
        }

        @Override
        public void close() throws IOException {
            // Closing the cipher stream also closes the plain stream underneath it.
            mEncryptedInputStream.close();
        }

        @Override
        public FileChannel getChannel() {
            // Blocked because a channel on the descriptor would expose the raw ciphertext and skip
            // decryption.
            throw new UnsupportedOperationException(
                    "For encrypted files, please open the relevant FileInput/FileOutputStream.");
        }

        @Override
        public synchronized void mark(int readlimit) {
            mEncryptedInputStream.mark(readlimit);
        }

        @Override
        public synchronized void reset() throws IOException {
            mEncryptedInputStream.reset();
        }

        @Override
        public boolean markSupported() {
            return mEncryptedInputStream.markSupported();
        }
    }

    private static final class EncryptedFileOutputStream extends FileOutputStream {
        private final OutputStream mEncryptedOutputStream;
        private OnFileCloseListener mListener;

        EncryptedFileOutputStream(FileDescriptor fd, OutputStream eos, OnFileCloseListener listener) {
            super(fd);
            mEncryptedOutputStream = eos;
            mListener = listener;
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            mEncryptedOutputStream.write(buffer);
        }

        @Override
        public void write(int oneByte) throws IOException {
            mEncryptedOutputStream.write(oneByte);
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            mEncryptedOutputStream.write(buffer, offset, count);
        }

        @Override
        public void close() throws IOException {
            // Order matters: closing the cipher stream writes its final output and closes the
            // file, so the digest the listener takes next covers the finished file.
            mEncryptedOutputStream.close();

            mListener.onClose();
        }

        @Override
        public FileChannel getChannel() {
            // Blocked so that no raw channel write can bypass encryption.
            throw new UnsupportedOperationException(
                    "For encrypted files, please open the relevant FileInput/FileOutputStream.");
        }

        /**
         * Ensures that all pending data is sent out to the target file. It
         * is not necessary to call this method before
         * {@code close}.
         * @throws IOException
         *             if an error occurs while writing.
         */
        @Override
        public void flush() throws IOException {
            // Flushes through the cipher stream; CipherOutputStream may hold back a partial block
            // until close.
            mEncryptedOutputStream.flush();
        }
    }
}
