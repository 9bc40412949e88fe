// Stand-in for the NAE client's JCE provider: AES/CBC with PKCS5Padding or NoPadding under an
// NAEKey, done by the JDK's own AES with the key bytes that the stand-in server holds.
package com.ingrian.security.nae;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Registers two Cipher services whose newInstance ignores its parameter and wraps a SunJCE AES
 * cipher, unwrapping the NAEKey's session-held bytes at init. Only the AlgorithmParameterSpec
 * init, the array-returning update and doFinal, and the size, IV and parameter queries forward.
 * The other init forms, setMode, setPadding and the output-buffer update and doFinal throw
 * UnsupportedOperationException.
 */
public class IngrianProvider extends Provider {

	public IngrianProvider() {
		super("IngrianProvider", "1.0", "Stand-in for the NAE client's provider");
		for (final String transformation : new String[] {"AES/CBC/PKCS5Padding", "AES/CBC/NoPadding"}) {
			putService(new Service(this, "Cipher", transformation, AesCipher.class.getName(), null, null) {
				@Override
				public Object newInstance(final Object parameter) {
					return new AesCipher(transformation);
				}
			});
		}
	}

	static final class AesCipher extends CipherSpi {

		private final Cipher cipher;

		AesCipher(final String transformation) {
			try {
				cipher = Cipher.getInstance(transformation, "SunJCE");
			} catch (final GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		protected void engineInit(final int mode, final Key key, final AlgorithmParameterSpec spec, final SecureRandom random)
				throws InvalidKeyException, InvalidAlgorithmParameterException {
			if (!(key instanceof NAEKey)) {
				throw new InvalidKeyException("Not an NAEKey");
			}
			cipher.init(mode, new SecretKeySpec(((NAEKey) key).bytes, "AES"), spec, random);
		}

		@Override
		protected byte[] engineDoFinal(final byte[] input, final int offset, final int length) throws IllegalBlockSizeException, BadPaddingException {
			return cipher.doFinal(input, offset, length);
		}

		// Not reached by CryptoDataUtility.
		@Override protected void engineSetMode(final String mode) { throw new UnsupportedOperationException(); }
		@Override protected void engineSetPadding(final String padding) { throw new UnsupportedOperationException(); }
		@Override protected int engineGetBlockSize() { return 16; }
		@Override protected int engineGetOutputSize(final int length) { return cipher.getOutputSize(length); }
		@Override protected byte[] engineGetIV() { return cipher.getIV(); }
		@Override protected AlgorithmParameters engineGetParameters() { return cipher.getParameters(); }
		@Override protected void engineInit(final int mode, final Key key, final SecureRandom random) { throw new UnsupportedOperationException(); }
		@Override protected void engineInit(final int mode, final Key key, final AlgorithmParameters params, final SecureRandom random) { throw new UnsupportedOperationException(); }
		@Override protected byte[] engineUpdate(final byte[] input, final int offset, final int length) { return cipher.update(input, offset, length); }
		@Override protected int engineUpdate(final byte[] input, final int offset, final int length, final byte[] output, final int outputOffset) { throw new UnsupportedOperationException(); }
		@Override protected int engineDoFinal(final byte[] input, final int offset, final int length, final byte[] output, final int outputOffset) { throw new UnsupportedOperationException(); }
	}
}
