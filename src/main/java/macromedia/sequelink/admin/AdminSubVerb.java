package macromedia.sequelink.admin;

import macromedia.sequelink.ssp.AttribList;

/**
 * One request of an admin packet: verb, flag, optional data and an attribute list. After the
 * packet is sent, the attribute list is the server's reply.
 */
public class AdminSubVerb {

	public final int verb;
	public final int flag;
	public final byte[] data;
	private AttribList attributes;

	public AdminSubVerb(int ForVerb, int ForFlag, byte[] ForData, AttribList ForAttributes) {

		verb=ForVerb;
		flag=ForFlag;
		data=ForData;
		attributes=ForAttributes;

	}

	public AttribList getAttributes() { return attributes; }

	public void setAttributes(AttribList ForAttributes) { attributes=ForAttributes; }

}
