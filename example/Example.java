/*
 * Registers the provider, creates a random 32-byte AES key that the session holds under the name
 * "example-key", encrypts the first command-line argument into a bundle, then prints the bundle as
 * Base64 and its decryption.
 */
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAESession;
import com.welrotec.ps.keysecure.crypto.CryptoDataUtility;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Base64;
import java.util.Map;

/** The caller's part: registers the provider, opens a session and hands it to the utility. */
public class Example {

	public static void main(final String[] args) throws Exception {
		// The provider is added before any encrypt or decrypt call, so that cipher lookups can
		// find it.
		Security.addProvider(new IngrianProvider());
		final byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		final CryptoDataUtility utility = new CryptoDataUtility(new NAESession(Map.of("example-key", key)));

		// Throws ArrayIndexOutOfBoundsException when no argument is given.
		final byte[] bundle = utility.encrypt(args[0].getBytes(StandardCharsets.UTF_8), "example-key", "AES/CBC/PKCS5Padding");
		System.out.println("bundle:    " + Base64.getEncoder().encodeToString(bundle));
		// Decrypt takes only the bundle, since the tests show the key name and IV are stored
		// inside it.
		System.out.println("decrypted: " + new String(utility.decrypt(bundle), StandardCharsets.UTF_8));
	}
}
