package macromedia.sequelink.compat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** What the driver needs from the Java platform. */
public class Jdk {

	private static final Jdk instance=new Jdk();

	public static Jdk getInstance() { return instance; }

	/** The secure hash (SHA-1) of the bytes. */
	public byte[] shash(byte[] ForBytes) {

		try {

			return MessageDigest.getInstance("SHA-1").digest(ForBytes);

		} catch (NoSuchAlgorithmException e) {

			throw new IllegalStateException(e);

		}

	}

}
