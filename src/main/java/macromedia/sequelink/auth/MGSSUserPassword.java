package macromedia.sequelink.auth;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The user/password mechanism: the first token carries the credentials as count + name/value
 * pairs (modified UTF-8); the server's answer, given only when it accepted them, establishes.
 */
public class MGSSUserPassword implements MGSSHandle {

	public static final String NAME="UIDPWD";

	private Properties attribs=new Properties();
	private boolean established;

	public String getMechanism() { return NAME; }

	public void setAttribs(Properties ForAttribs) { attribs=ForAttribs; }

	public boolean isEstablished() { return established; }

	public MGSSToken establishClientContext(Object ForCredential, String ForTargetName, MGSSToken ForInputToken) throws MGSSException {

		if(ForInputToken!=null) {

			established=true;
			return null;

		}

		if(attribs.getProperty("UID")==null) throw new MGSSException("no user name given");

		ByteArrayOutputStream bytes=new ByteArrayOutputStream();

		try (DataOutputStream out=new DataOutputStream(bytes)) {

			out.writeShort(attribs.size());

			for(String name : attribs.stringPropertyNames()) {

				out.writeUTF(name);
				out.writeUTF(attribs.getProperty(name));

			}

		} catch (IOException e) {

			throw new MGSSException(e.getMessage());

		}

		return new MGSSToken(bytes.toByteArray());

	}

}
