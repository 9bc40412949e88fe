package com.welrotec.ps.keysecure.crypto;

import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAESession;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * A utility class for working with NAE-CS data.
 *
 * This class provides methods to encrypt and decrypt data with NAE-CS keys.
 * The bundled data is laid out as: transformation index (1 byte), key name length (1 byte),
 * key name (UTF-8), IV (16 bytes), ciphertext.
 */
public class CryptoDataUtility {
	
	private static final String PROVIDER_NAME = "IngrianProvider";
	
	private static final String NO_KEY_MESSAGE = "Key does not exist";
	
	private static final String ENCODING = "UTF-8";
	
	private static final int AES_IV_SIZE = 16;

	private final NAESession session;
	
	private final Random random;
	
	private final Map<String, NAEKey> keyMap = new ConcurrentHashMap<String, NAEKey>();
	
	private final Object setCipherQueueLock = new Object();
	
	private final Object setKeyLock = new Object();

	/**
	 * A utility class for working with NAE-CS data using a SecureRandom for IVs.
	 * 
	 * This class provides methods to encrypt and decrypt data with NAE-CS keys.
	 *
	 * @param session		The NAE Session to use
	 */
	public CryptoDataUtility(final NAESession session) {
		this(session, new SecureRandom());
	}
	
	/**
	 * A utility class for working with NAE-CS data and random number generator provided.
	 *
	 * This class provides methods to encrypt and decrypt data with NAE-CS keys.
	 *
	 * @param session		The NAE Session to use
	 * @param random		The RNG to use when generating IVs
	 */
	public CryptoDataUtility(final NAESession session, final Random random) {
		this.session = session;
		this.random = random;
	}

	public byte[] encrypt(final byte[] plaintext, final String keyName, final String transformation) throws NoSuchAlgorithmException, 
		NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, 
			IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
		return encrypt(plaintext, keyName, transformation, null);
	}
	
	public byte[] encrypt(final byte[] plaintext, final String keyName, final String transformation, byte[] iv) throws NoSuchAlgorithmException, 
		NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, 
			IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
		final NAEKey key = getKey(keyName);
		Cipher cipher = Cipher.getInstance(transformation, PROVIDER_NAME);

		if (null == iv) {
			iv = new byte[AES_IV_SIZE];
			random.nextBytes(iv);
		}
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		final byte[] ciphertext = cipher.doFinal(plaintext);
		cipher = null;
		return serialize(transformation, keyName, ciphertext, iv);
	}

	public byte[] decrypt(final byte[] bundledCiphertext) throws NoSuchAlgorithmException,
			NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
		final byte transformationIndex = bundledCiphertext[0];
		
		// Get transformation
		final String transformation;
		switch(transformationIndex) {
		case 1:
			transformation = "AES/CBC/PKCS5Padding";
			break;
		case 2:
			transformation = "AES/CBC/NoPadding";
			break;
		default:
			throw new IllegalArgumentException("Unknown transformation");
		}
		
		int keyNameLength = bundledCiphertext[1];
		if (keyNameLength < 1) {
			keyNameLength = keyNameLength & 0xff;
		}
		final byte[] keyNameBytes = new byte[keyNameLength];
		System.arraycopy(bundledCiphertext, 2, keyNameBytes, 0, keyNameLength);
		
		final String keyName = new String(keyNameBytes, ENCODING);
		
		// Get iv
		final byte[] iv = new byte[AES_IV_SIZE];
		System.arraycopy(bundledCiphertext, 2 + keyNameLength, iv, 0, AES_IV_SIZE);
		
		final NAEKey key = getKey(keyName);
		Cipher cipher = Cipher.getInstance(transformation, PROVIDER_NAME);
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		final byte[] plaintext = cipher.doFinal(bundledCiphertext, 2 + AES_IV_SIZE + keyNameLength, 
					bundledCiphertext.length - 2 - AES_IV_SIZE - keyNameLength);
		cipher = null;
		return plaintext;
		
	}
	
	private NAEKey getKey(final String keyName) throws InvalidKeyException {
		NAEKey key = keyMap.get(keyName);

		if (null != key) {
			return key;
		}

		key = keyMap.get(keyName);
		if (null != key) {
			return key;
		}
		key = NAEKey.getSecretKey(keyName, session);
		if (null != key) {
			keyMap.put(keyName, key);
		} else {
			throw new InvalidKeyException(NO_KEY_MESSAGE);
		}
		return key;
	}
	
	private byte[] serialize(final String transform, final String alias, final byte[] ciphertext, final byte[] iv) throws UnsupportedEncodingException {
		final byte[] transformationIndex = new byte[1];
		final byte[] keyName = alias.getBytes(ENCODING);
		final byte[] keyNameLength = new byte[1];
		keyNameLength[0] = (byte)keyName.length;
		
		// Figure out transformation
		final String transformation = transform.toUpperCase();
		if ("AES/CBC/PKCS5PADDING".equals(transformation)) {
			transformationIndex[0] = 1;
		} else if ("AES/CBC/NOPADDING".equals(transformation)) {
			transformationIndex[0] = 2;
		} else {
			throw new IllegalArgumentException("Unknown transformation");
		}
		
		// Put everything together
		final byte[] serialized = new byte[ciphertext.length + iv.length + keyName.length + 2];
		System.arraycopy(transformationIndex, 0, serialized, 0, 1);
		System.arraycopy(keyNameLength, 0, serialized, 1, 1);
		System.arraycopy(keyName, 0, serialized, 2, keyName.length);
		System.arraycopy(iv, 0, serialized, 2 + keyName.length, iv.length);
		System.arraycopy(ciphertext, 0, serialized, 2 + keyName.length + iv.length, ciphertext.length);
		return serialized;
	}
}
