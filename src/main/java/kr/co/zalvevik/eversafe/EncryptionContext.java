/*
 * Holds the token encoder for one encryption session and picks which key encrypt and decrypt use.
 * setEncryptionContext must come first; until then, and again after invalidate, encrypt, decrypt
 * and getContextDescriptor return null. setE2eStatus stores the status and writes it, with a key
 * entity, into the encoder; for SUCCESS it checks the basic and force-E2E flags and whether a
 * crypto context is available. isLiteContext reads that stored status and crypto context: encrypt
 * and decrypt pass input through when bypassed, use the encoder's lite crypto context when it
 * returns true, and otherwise use the stored crypto context.
 */
package kr.co.zalvevik.eversafe;

import kr.co.zalvevik.eversafe.cert.EversafeCertInfo;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfoEncoder;
import kr.co.zalvevik.eversafe.log.EversafeLog;

/*******************************************************************************
 * EncryptionContext
 *
 * Eversafe에서 실제 암호화를 실행하는 클래스
 ******************************************************************************/
public class EncryptionContext {
    private static final String TAG = EncryptionContext.class.getSimpleName();
    /**
     * Set only on the SUCCESS path when the context supplies one; null under SUCCESS makes
     * isLiteContext choose the lite key.
     */
    private String cryptoContext;
    private EversafeCertInfoEncoder encryptionCertInfoEncoder = null;
    /**
     * Snapshot of the encoder bytes taken before the encrypt-token marker is added and the package
     * digest tag removed.
     */
    private byte[] verificationToken = null;
    /**
     * Last status passed to setE2eStatus, read by isLiteContext; invalidate does not clear it.
     */
    private EversafeCertInfo.Status status;
    private EversafeContext eversafeContext = null;

    /**
     * Each constant carries an explicit int code; e_bypass is 16, not the next number after 5.
     */
    public enum Result {
        e_success(0),
        e_emgergency(1),
        e_terminated(2),
        e_timeout(3),
        e_need_new_crypt_context(4),
        e_internal_error(5),
        e_bypass(16);

        public final int value;
        Result(int value) {
            this.value=value;
        }
    }
    public Result result;

    /**
     * Leaves eversafeContext null; encrypt, decrypt, invalidate and isLiteContext all dereference
     * it, so they need the other constructor.
     */
    EncryptionContext() {
        eversafeContext = null;
    }

    EncryptionContext(EversafeContext eversafeContext) {
        this.eversafeContext = eversafeContext;
    }

    /**
     * Order matters: the verification token is read before put and remove edit the same encoder.
     */
    public void setEncryptionContext(EversafeCertInfoEncoder encryptionCertInfoEncoder) {
        this.encryptionCertInfoEncoder = encryptionCertInfoEncoder;

        verificationToken = encryptionCertInfoEncoder.toByteArray();
        this.encryptionCertInfoEncoder.put(EversafeCertInfo.TokenType.ENCRYPT_TOKEN);
        this.encryptionCertInfoEncoder.remove(EversafeCertInfo.Tag.e_android_package_digest);
    }

    /**
     * For a basic app the status becomes BASIC and for force-E2E it becomes EMERGENCY, both with
     * the E2E key entity. Otherwise, if the context offers a crypto context, SUCCESS is written
     * and that context kept.
     */
    private void convertE2eSuccessStatus(EversafeCertInfo.Status status) {
        if (eversafeContext.isBasic()) {
            encryptionCertInfoEncoder.put(EversafeCertInfo.Status.BASIC);
            encryptionCertInfoEncoder.putE2eKeyEntity();
        }
        else if (eversafeContext.isForceE2e()) {
            encryptionCertInfoEncoder.put(EversafeCertInfo.Status.EMERGENCY);
            encryptionCertInfoEncoder.putE2eKeyEntity();
        }
        else {
            String cryptoContext = eversafeContext.getCryptoContext();
            if (cryptoContext != null) {
                encryptionCertInfoEncoder.put(status);
                this.cryptoContext = cryptoContext;
            }
            else {
                // A context stored by an earlier SUCCESS is dropped, so the lite key is used.
                this.cryptoContext = null;
                encryptionCertInfoEncoder.put(EversafeCertInfo.Status.TIMEOVER);
                encryptionCertInfoEncoder.putE2eKeyEntity();
            }
        }
    }

    public void setE2eStatus(EversafeCertInfo.Status status) {
        // Without an encoder the status is not even stored, so isLiteContext keeps its old view.
        if (encryptionCertInfoEncoder == null)
        {
            EversafeLog.d(TAG, "encryptionCertInfoEncoder is null.");
            return;
        }

        // Stored before the encoder is touched, so isLiteContext sees the new status even if
        // writing the token throws below.
        this.status = status;

        try {
            switch (status) {
                case BYPASS:
                    encryptionCertInfoEncoder.put(status);
                    encryptionCertInfoEncoder.putE2eBypassKeyEntity();
                    break;
                case SUCCESS:
                    convertE2eSuccessStatus(status);
                    break;
                default:
                    encryptionCertInfoEncoder.put(status);
                    encryptionCertInfoEncoder.putE2eKeyEntity();
                    break;
            }
        } catch (Exception e) {
            // Errors from the encoder are only logged; the status field already holds the new
            // value.
            EversafeLog.e(TAG, "Create E2e Token Error!", e);
        }
    }

    /**
     * 암호화용 정보를 반환한다.
     */
    public byte [] getContextDescriptor() {
        // Null before setEncryptionContext and after invalidate.
        if(encryptionCertInfoEncoder == null) return null;
        return encryptionCertInfoEncoder.toByteArray();
    }

    /**
     * After this, encrypt, decrypt and getContextDescriptor return null until setEncryptionContext
     * is called again.
     */
    public void invalidate() {
        // 복호화에 사용되는 변수를 비워준다.
        cryptoContext = null;
        encryptionCertInfoEncoder = null;
        verificationToken = null;

        // 암호화 컨텍스트를 초기화한다.
        eversafeContext.initCryptoContext();
        // 재시작한다.
        eversafeContext.relaunch();
    }


    /**
     * 암호화 방식을 판별하여 리턴한다.
     * 
     * Basic App or Lite Key 사용하는 경우를 판별 
     */
    boolean isLiteContext() {
        // Lite for basic, force-E2E, EMERGENCY, TERMINATED, TIMEOVER, and SUCCESS without a crypto
        // context. BYPASS, any other status and a null status fall to the last branch and return
        // false.
        boolean isLite = false;
        if (eversafeContext.isBasic()) {
            // Basic App 일 경우 true
            isLite = true;
        } else if (eversafeContext.isForceE2e()) {
            // Force E2e 일 경우 true
            isLite = true;
        } else if(status == EversafeCertInfo.Status.EMERGENCY) {
            // 긴급버전 상태는 true
            isLite = true;

        } else if(status == EversafeCertInfo.Status.TERMINATED || status == EversafeCertInfo.Status.TIMEOVER ) {
            // Terminate, Timeover 상태도 true
            isLite = true;
        } else if(status == EversafeCertInfo.Status.SUCCESS) {
            // SUCCESS 는 evs 키 확보 여부에 따라 분기
            if(cryptoContext == null) {
                // evs 키 없으면 lite
                isLite = true;
            } else {
                // evs 키 있으면 false
                isLite = false;
            }
        } else {
            isLite = false;
        }
        return isLite;
    }

    public byte[] encrypt(byte[] plain) {
        if(encryptionCertInfoEncoder == null)
            return null;
        byte[] cipher = null;
        // Bypass is checked before the lite test, so it wins even when isLiteContext would return
        // true.
        if (eversafeContext.shouldBypass()) {
            // if Eversafe is Bypassed, the input is returned unchanged.
            cipher = plain;
        } else if(isLiteContext() == true) {
            // 상태가 제한된 버전인경우 Lite 키로 암호화를 진행
            EversafeLog.i(TAG, "encryption : lite key");
            // Example: status TIMEOVER, not bypassed, gives isLiteContext true, so the encoder's
            // lite crypto context is the key.
            cipher = eversafeContext.encrypt(plain, encryptionCertInfoEncoder.getLiteCryptoContext());
        } else {
            cipher = eversafeContext.encrypt(plain, cryptoContext);
        }
        return cipher;
    }

    public byte[] decrypt(byte[] cipher) {
        if(encryptionCertInfoEncoder == null)
            return null;
        byte [] decrypted = null;
        // Key choice mirrors encrypt, so data decrypts only if the status and crypto context still
        // pick the same key as when it was encrypted.
        if (eversafeContext.shouldBypass()) {
            // if Eversafe is Bypassed, the input is returned unchanged.
            decrypted = cipher;
        } else if(isLiteContext() == true) {
            // 상태가 제한된 버전인경우 Lite 키로 복호화를 진행
            EversafeLog.i(TAG, "decrypt : lite key");
            decrypted = eversafeContext.decrypt(cipher, encryptionCertInfoEncoder.getLiteCryptoContext());
        } else {
            decrypted = eversafeContext.decrypt(cipher, cryptoContext);
        }
        return decrypted;
    }

    public byte[] getVerificationToken() {
        // Null until setEncryptionContext and after invalidate.
        return verificationToken;
    }


}
