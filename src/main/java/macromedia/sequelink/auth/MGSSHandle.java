package macromedia.sequelink.auth;

import java.util.Properties;

/** Client state of one security mechanism: it trades tokens with the server until established. */
public interface MGSSHandle {

	/** The mechanism's name, as the server lists it. */
	String getMechanism();

	/** The credentials: UID, PWD, HUID, HPWD, NEWPWD (those given). */
	void setAttribs(Properties ForAttribs);

	boolean isEstablished();

	/** The next token for the server, given the server's last token (null at first). */
	MGSSToken establishClientContext(Object ForCredential, String ForTargetName, MGSSToken ForInputToken) throws MGSSException;

}
