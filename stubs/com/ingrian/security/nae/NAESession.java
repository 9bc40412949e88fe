// Stand-in for the NAE client's session with the KeySecure key server: it holds the
// server's named AES keys itself, as no key server can run here.
package com.ingrian.security.nae;

import java.util.Map;

public class NAESession {

	final Map<String, byte[]> keys;

	/** @param keys	the AES key bytes that the stand-in server holds, by key name */
	public NAESession(final Map<String, byte[]> keys) {
		this.keys = Map.copyOf(keys);
	}
}
