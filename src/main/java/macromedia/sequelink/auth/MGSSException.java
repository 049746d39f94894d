package macromedia.sequelink.auth;

/** A security mechanism failed on the client side. */
public class MGSSException extends Exception {

	public MGSSException(String ForMessage) { super(ForMessage); }

}
