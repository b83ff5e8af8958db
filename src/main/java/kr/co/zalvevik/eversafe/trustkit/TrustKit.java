/*
 * Holds one process-wide pinning setup and turns it into TLS socket factories. initializeWithData
 * must run before getInstance, which otherwise throws. getSSLSocketFactory serves only the single
 * configured host and wraps the platform's default X509 trust manager in PinningTrustManager. That
 * manager first lets the platform validate the chain, then accepts it on the first certificate
 * whose public-key hash is pinned.
 */
package kr.co.zalvevik.eversafe.trustkit;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import kr.co.zalvevik.eversafe.components.base64.Base64;
import kr.co.zalvevik.eversafe.trustkit.data.SslData;

/**
 * Public key pinning for the SDK's server. A connection is trusted when the platform trusts its
 * chain and a certificate of the chain has a public key whose SHA-256 hash is pinned for the host.
 */
public final class TrustKit {
    /**
     * The field is volatile so a value set on one thread is seen by getInstance on another.
     */
    private static volatile TrustKit instance;

    private final SslData sslData;

    private TrustKit(SslData sslData) {
        this.sslData = sslData;
    }

    /**
     * Sets up pinning; a later call replaces the earlier one. The context and executor are not used.
     */
    public static void initializeWithData(Context context, SslData sslData, ExecutorService executor) {
        instance = new TrustKit(sslData);
    }

    /**
     * @throws IllegalStateException before initializeWithData
     */
    public static TrustKit getInstance() {
        // The field is read once into a local, so a concurrent replacement cannot slip in between
        // the null check and the return.
        final TrustKit trustKit = instance;
        if (trustKit == null) {
            throw new IllegalStateException("TrustKit is not initialized");
        }
        return trustKit;
    }

    /**
     * A socket factory that checks the chain and then the pins of host.
     *
     * @throws IllegalArgumentException when host has no pins
     */
    public SSLSocketFactory getSSLSocketFactory(String host) throws GeneralSecurityException {
        // The host comparison ignores case; any host other than the one in sslData, or a setup
        // without hashes, gets no factory.
        if (host == null || !host.equalsIgnoreCase(sslData.getHost()) || sslData.getHashes() == null) {
            throw new IllegalArgumentException("No pins for host " + host);
        }
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the system's installed CA certificates.
        factory.init((KeyStore) null);
        X509TrustManager platform = null;
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                platform = (X509TrustManager) manager;
                break;
            }
        }
        if (platform == null) {
            throw new IllegalStateException("No X509TrustManager");
        }
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // The pins are copied into a new set held by this context, so a factory keeps its pins
        // even after a later initializeWithData.
        sslContext.init(null, new TrustManager[] {
                new PinningTrustManager(platform, new HashSet<>(Arrays.asList(sslData.getHashes())))
        }, null);
        return sslContext.getSocketFactory();
    }

    private static final class PinningTrustManager implements X509TrustManager {
        private final X509TrustManager platform;
        private final Set<String> pins;

        PinningTrustManager(X509TrustManager platform, Set<String> pins) {
            this.platform = platform;
            this.pins = pins;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Client certificates are checked by the platform alone; pins apply only to the server
            // side.
            platform.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Platform validation runs first, so a chain the platform rejects fails even when one
            // of its keys is pinned.
            platform.checkServerTrusted(chain, authType);
            try {
                final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                for (X509Certificate cert : chain) {
                    // The pin is the base64 form of SHA-256 over the encoded public key, not the
                    // whole certificate, so a reissued certificate with the same key still
                    // matches. digest() also resets the MessageDigest, so one instance serves
                    // every certificate.
                    final String hash = Base64.encodeBase64String(digest.digest(cert.getPublicKey().getEncoded()));
                    // Any single certificate of the chain, leaf or issuer, is enough for the chain
                    // to pass.
                    if (pins.contains(hash)) {
                        return;
                    }
                }
            } catch (NoSuchAlgorithmException e) {
                throw new CertificateException(e);
            }
            // This throw is reached when no certificate's key hash is in the pin set.
            throw new CertificateException("No pinned public key in the server's chain");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platform.getAcceptedIssuers();
        }
    }
}
