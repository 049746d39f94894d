package macromedia.sequelink.auth;

/** The opaque bytes a security mechanism trades with the server. */
public class MGSSToken {

	private final byte[] bytes;

	public MGSSToken(byte[] ForBytes) { bytes=ForBytes; }

	public byte[] getBytes() { return bytes; }

}
