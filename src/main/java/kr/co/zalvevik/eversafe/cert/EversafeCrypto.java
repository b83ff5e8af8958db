/*
 * Builds and reads tag-length-value key records for an end-to-end encryption scheme.
 * genenrateLiteVerE2eKey uses the package encoder to join records for version, schema, optional
 * key and IV, and digest algorithm, drawing fresh random bytes for the key and IV. encrypt works
 * the other way: it decodes the embedded Base64 constant, reads it with KeyData as consecutive
 * records, and uses the third and fourth records as the AES key and IV for CBC encryption. Both
 * methods report failure by returning null rather than throwing.
 */
package kr.co.zalvevik.eversafe.cert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.co.zalvevik.eversafe.components.base64.Base64;
import kr.co.zalvevik.eversafe.log.EversafeLog;

public class EversafeCrypto
{	
	/**
	 * Base64 text of a record sequence read by encrypt; its third and fourth records supply the
	 * AES key and IV.
	 */
	static final String DATA = "AQEBAgECAyA0MfU7YtBJKE3ikZRfI7NiorS91Ea7dtpgOv0UyZb2dQQQ2Vs3fsoQJeEPlc54v8NWvAUBAQ==";

	private final static String TAG = EversafeCrypto.class.getSimpleName();

	private final static byte DEFAULT_KEY_VERSION = 1;
	private static final int KEY_LEN = 32;
	private static final int IV_LEN = 16;

	public enum DigestAlg
	{
		/** NONE. */
		NONE, /** CheckSUM. */
		CheckSUM, /** MD5. */
		MD5, /** SHA256. */
		SHA256, /** SHA512. */
		SHA512
	}

	/** The Enum Schema. */
	public enum Schema
	{
		/** The t0. */
		T0(0x00),
		/** The t1. */
		T1(0x01),
		/** The t2. */
		T2(0x02),
		/** The t3. */
		T3(0x03),
		/** The t4. */
		T4(0x04),
		/** The t5. */
		T5(0x05),
		/** The t16. */
		T16(0x10);

		/** The value. */
		public int value;

		/**
		 * Instantiates a new schema.
		 *
		 * @param val
		 *            the val
		 */
		private Schema(int val)
		{
			value = val;
		}
	}

	/**
	 * Schemas T0 to T5 get five records, while T16 gets only version, schema and digest algorithm.
	 * Any exception while writing is logged and null is returned, and the stream is closed in
	 * finally on both paths.
	 */
	public static final byte[] genenrateLiteVerE2eKey(Schema pSchema, DigestAlg pAlg)
	{
		byte[] rValue = null;

		ByteArrayOutputStream rDataStream = null;

		try
		{
			switch (pSchema)
			{
				case T0:
				case T1:
				case T2:
				case T3:
				case T4:
				case T5:
					rDataStream = new ByteArrayOutputStream();
					rDataStream.write(getVersionEntity());
					rDataStream.write(getSchemaEntity(pSchema));
					rDataStream.write(getKeyEntity(pSchema));
					rDataStream.write(getIvEntity(pSchema));
					rDataStream.write(getDigestAlgEntity(pAlg));
					break;

				case T16:
					rDataStream = new ByteArrayOutputStream();
					rDataStream.write(getVersionEntity());
					rDataStream.write(getSchemaEntity(pSchema));
					rDataStream.write(getDigestAlgEntity(pAlg));
					break;

				// Reached only for a schema not listed above; logs and returns null without
				// building any record.
				default:
					EversafeLog.e(TAG, "unexpected error : undefined schema.");
					return null;
			}

			rValue = rDataStream.toByteArray();
		}
		catch (Exception e)
		{
			EversafeLog.e(e, TAG, "generate key make error :: ");
		}
		finally
		{
			if (rDataStream != null)
			{
				try
				{
					rDataStream.close();
				}
				catch (IOException e)
				{
					;
				}
				rDataStream = null;
			}
		}

		return rValue;
	}

	private static byte[] getVersionEntity()
	{
		EversafeCertInfoEncoder.ByteEntity rEntity = new EversafeCertInfoEncoder.ByteEntity(EversafeCertInfo.Tag.extend_e2e_version,
				DEFAULT_KEY_VERSION);
		return EversafeCertInfoEncoder.entityToByte(rEntity);
	}

	private static byte[] getSchemaEntity(Schema pSchema)
	{
		EversafeCertInfoEncoder.ByteEntity rEntity = new EversafeCertInfoEncoder.ByteEntity(EversafeCertInfo.Tag.extend_ee2e_schema,
				(byte) pSchema.value);
		return EversafeCertInfoEncoder.entityToByte(rEntity);
	}

	/**
	 * Only T2 gets real key bytes; for every other schema getKey returns null and the entity is
	 * built with that null.
	 */
	private static byte[] getKeyEntity(Schema pSchema)
	{
		EversafeCertInfoEncoder.ByteArrayEntity rEntity = new EversafeCertInfoEncoder.ByteArrayEntity(
				EversafeCertInfo.Tag.extend_ee2e_key, getKey(pSchema));
		return EversafeCertInfoEncoder.entityToByte(rEntity);
	}

	/**
	 * Draws a new random 16-byte IV on every call, so two blocks built for the same schema differ.
	 */
	private static byte[] getIvEntity(Schema pSchema)
	{
		SecureRandom rRandom = new SecureRandom();
		byte[] rIV = new byte[IV_LEN];
		rRandom.nextBytes(rIV);

		EversafeCertInfoEncoder.ByteArrayEntity rEntity = new EversafeCertInfoEncoder.ByteArrayEntity(EversafeCertInfo.Tag.extend_ee2e_iv, rIV);
		return EversafeCertInfoEncoder.entityToByte(rEntity);
	}

	private static byte[] getDigestAlgEntity(DigestAlg pAlg)
	{
		// The wire value is the enum ordinal, from NONE 0 to SHA512 4, so reordering DigestAlg
		// changes the encoded output.
		EversafeCertInfoEncoder.ByteEntity rEntity = new EversafeCertInfoEncoder.ByteEntity(EversafeCertInfo.Tag.extend_ee2e_digest_algorithm,
				(byte) pAlg.ordinal());
		return EversafeCertInfoEncoder.entityToByte(rEntity);
	}
	
	private static byte[] getKey(Schema pSchema) {
		byte[] rKey = null;
		
		switch(pSchema) {
		case T2:
			rKey = generateAES256Key();
			break;
		
		case T0:
		case T1:
		case T3:
		case T4:
		case T5:
		case T16:
		default:
			break;
		}
		
		return rKey;
	}
	
	/**
	 * Returns 32 random bytes, the key size for AES-256.
	 */
	private static byte[] generateAES256Key() {
		SecureRandom random = new SecureRandom();
		byte[] bytes_key = new byte[KEY_LEN];
		random.nextBytes(bytes_key);
		
		return bytes_key;
	}
	
	/**
	 * Returns null if the embedded data yields no key or IV, or if any cipher step throws. The
	 * output is the source padded to the next multiple of 16 bytes, so 20 bytes in gives 32 out,
	 * and 16 bytes in also gives 32.
	 */
	static byte[] encrypt(byte[] source) {
		byte[] key = null;
		byte[] iv = null;
		
		try {
			key = Base64.decodeBase64(DATA);
			
			KeyData kd = new KeyData(key);
			// Record order is fixed: version and schema are read only to step past them to the key
			// and IV.
			kd.next();	// ver
			kd.next();	// schema
			key = kd.next();	// key
			iv = kd.next();		// iv
			kd.close();
			
			if (key == null || iv == null)
			{
				return null;
			}
			SecretKeySpec skey = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skey, new IvParameterSpec(iv));

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			CipherOutputStream cos = new CipherOutputStream(bos, cipher);

			ByteArrayInputStream bis = new ByteArrayInputStream(source);

			byte[] buffer = new byte[16];
			while (true)
			{
				int read = bis.read(buffer);
				if (read == -1) { 
					break; 
				}
				cos.write(buffer, 0, read);
			}

			cos.flush();
			bos.flush();
			// Closing the cipher stream writes the final padded block, so the bytes may be taken
			// from bos only after this call.
			cos.close();
			bis.close();

			return bos.toByteArray();
		} catch (Exception e) {
		}
		
		return null;
	}
	
	static class KeyData {
		ByteArrayInputStream bis = null;
		
		KeyData(byte[] b)
		{
			bis = new ByteArrayInputStream(b);
		}

		/**
		 * Each record is one tag byte, one length byte (0 to 255), then that many value bytes;
		 * e.g. 03 02 AA BB yields {AA, BB}. When fewer than two bytes remain, it returns null to
		 * mark the end; the tag is read but not checked.
		 */
		byte[] next()
		{
			if(bis.available() < 2)
				return null;
			
			int tag = bis.read();
			int length = bis.read();
			
			if(tag == -1 || length == -1)
				return null;
			
			byte[] b = new byte[length];
			bis.read(b, 0, length);
			
			return b;
		}
		
		void close()
		{
			try
			{
				if (bis != null)
				{
					bis.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}
}
