// Stand-in for the NAE client's handle on a named key held by the key server.
package com.ingrian.security.nae;

import javax.crypto.SecretKey;

public class NAEKey implements SecretKey {

	final byte[] bytes;

	private NAEKey(final byte[] bytes) {
		this.bytes = bytes;
	}

	/** The session's key of that name, or null where the server has none. */
	public static NAEKey getSecretKey(final String keyName, final NAESession session) {
		final byte[] bytes = session.keys.get(keyName);
		return null == bytes ? null : new NAEKey(bytes);
	}

	public String getAlgorithm() {
		return "AES";
	}

	/** The key material stays on the server. */
	public String getFormat() {
		return null;
	}

	public byte[] getEncoded() {
		return null;
	}
}
