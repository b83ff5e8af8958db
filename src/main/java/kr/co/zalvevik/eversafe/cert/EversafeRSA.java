/*
 * Wraps RSA public-key encryption: getPublicKey turns Base64 X.509 key text into a key, and
 * encrypt applies that key with PKCS#1 v1.5 padding.
 */
package kr.co.zalvevik.eversafe.cert;

import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class EversafeRSA
{
	private static final String Transformation = "RSA/None/PKCS1Padding";
	
	static final RSAPublicKey getPublicKey(String key) throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		byte[] b = Base64.decode(key, Base64.DEFAULT);
		
        KeyFactory kf = KeyFactory.getInstance("RSA");
        // X509EncodedKeySpec expects DER SubjectPublicKeyInfo bytes, and an "RSA" KeyFactory
        // returns an RSA key, which the cast relies on.
        return (RSAPublicKey) kf.generatePublic(new X509EncodedKeySpec(b));
	}
	
	/**
	 * PKCS#1 v1.5 limits the source to the modulus length minus 11 bytes, e.g. 245 bytes for a
	 * 2048-bit key; a longer input makes doFinal throw.
	 */
	static byte[] encrypt(byte[] source, PublicKey pk) throws IOException, GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance(EversafeRSA.Transformation);
		cipher.init(Cipher.ENCRYPT_MODE, pk);
		
		return cipher.doFinal(source);
	}
}
