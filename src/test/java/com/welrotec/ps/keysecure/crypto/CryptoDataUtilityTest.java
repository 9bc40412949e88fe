/*
 * Tests the bundle layout that CryptoDataUtility writes and its encrypt-decrypt round trips
 * against the stub provider and session. A bundle starts with a leading byte, then a one-byte
 * key-name length, the name's UTF-8 bytes and a 16-byte IV. The tests also cover IV creation from
 * a seeded Random or a given IV, key names longer than 127 bytes, and the errors for an unknown
 * key or an unsupported leading byte.
 */
package com.welrotec.ps.keysecure.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAESession;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Security;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

public class CryptoDataUtilityTest {

	/**
	 * The name is 200 bytes long, which is more than a signed byte can hold: cast to byte, 200
	 * becomes 200 - 256 = -56.
	 */
	private static final String LONG_NAME = "k".repeat(200);

	/**
	 * Holds a 16-byte key under "key" and a 32-byte key under the long name, so both AES-128 and
	 * AES-256 key sizes are used.
	 */
	private static final NAESession SESSION = new NAESession(Map.of("key", new byte[16], LONG_NAME, new byte[32]));

	/**
	 * The text is exactly 32 bytes, two AES blocks, so NoPadding accepts it without padding.
	 */
	private static final byte[] PLAINTEXT = "thirty-two bytes of plain text!!".getBytes(StandardCharsets.UTF_8);

	@BeforeClass
	public static void registerProvider() {
		// Runs once before all tests, so every test can rely on the registered provider.
		Security.addProvider(new IngrianProvider());
	}

	@Test
	public void encryptsWithFreshIvAndDecrypts() throws Exception {
		final CryptoDataUtility utility = new CryptoDataUtility(SESSION, new Random(7));
		final byte[] bundle = utility.encrypt(PLAINTEXT, "key", "AES/CBC/PKCS5Padding");
		final byte[] iv = new byte[16];
		new Random(7).nextBytes(iv);

		assertEquals(1, bundle[0]);
		// For the name "key", the length byte is 3, the name fills offsets 2 to 4, and the IV
		// fills offsets 5 to 20.
		assertEquals(3, bundle[1]);
		assertEquals("key", new String(bundle, 2, 3, StandardCharsets.UTF_8));
		assertArrayEquals(iv, Arrays.copyOfRange(bundle, 5, 21));
		assertArrayEquals(PLAINTEXT, utility.decrypt(bundle));
		// A second call on the same utility takes the next 16 random bytes, so the IV and the
		// bundle differ.
		assertFalse(Arrays.equals(bundle, utility.encrypt(PLAINTEXT, "key", "AES/CBC/PKCS5Padding")));
		// A fresh utility with the same seed repeats the IV, so the whole bundle matches byte for
		// byte.
		assertArrayEquals(bundle, new CryptoDataUtility(SESSION, new Random(7)).encrypt(PLAINTEXT, "key", "AES/CBC/PKCS5Padding"));
	}

	@Test
	public void encryptsWithGivenIv() throws Exception {
		final CryptoDataUtility utility = new CryptoDataUtility(SESSION);
		final byte[] iv = "sixteen byte iv!".getBytes(StandardCharsets.UTF_8);
		// Uses a lowercase transformation and a caller-supplied IV, which shows in the bundle as a
		// leading byte of 2 instead of 1.
		final byte[] bundle = utility.encrypt(PLAINTEXT, "key", "aes/cbc/nopadding", iv);

		assertEquals(2, bundle[0]);
		assertArrayEquals(iv, Arrays.copyOfRange(bundle, 5, 21));
		assertArrayEquals(PLAINTEXT, utility.decrypt(bundle));
	}

	@Test
	public void keyNameLengthIsUnsigned() throws Exception {
		final CryptoDataUtility utility = new CryptoDataUtility(SESSION);
		// The round trip only succeeds if decrypt reads the length byte -56 back as 200.
		assertArrayEquals(PLAINTEXT, utility.decrypt(utility.encrypt(PLAINTEXT, LONG_NAME, "AES/CBC/PKCS5Padding")));
	}

	@Test
	public void refusesUnknownKeyAndTransformation() throws Exception {
		final CryptoDataUtility utility = new CryptoDataUtility(SESSION);
		// The message text itself is part of the contract being tested.
		assertEquals("Key does not exist", assertThrows(InvalidKeyException.class,
				() -> utility.encrypt(PLAINTEXT, "missing", "AES/CBC/PKCS5Padding")).getMessage());

		final byte[] bundle = utility.encrypt(PLAINTEXT, "key", "AES/CBC/PKCS5Padding");
		// The leading byte 3 is not accepted, so decrypt rejects the bundle before any decryption.
		bundle[0] = 3;
		assertThrows(IllegalArgumentException.class, () -> utility.decrypt(bundle));
	}
}
