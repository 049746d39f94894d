package macromedia.sequelink.ssp;

import java.io.IOException;

import macromedia.sequelink.admin.AdminSubVerb;
import macromedia.sequelink.ctxt.Context;
import macromedia.sequelink.util.UnSyncVector;

/**
 * Admin packet: an int count of sub-verbs, each {int verb, int flag, bytes data, attributes}; the
 * reply is one attribute list per sub-verb, stored back into it.
 */
public class CodecAdmin extends CodecChainedPacket {

	private final UnSyncVector subVerbs;

	/**
	 * The order of subVerbs fixes both the request order and the order replies are read back.
	 */
	CodecAdmin(Context ForCtxt, UnSyncVector ForSubVerbs) {

		super(ADMIN, ForCtxt);
		subVerbs=ForSubVerbs;

	}

	protected void writeBody(Ssp ForSsp) throws IOException {

		ForSsp.writeInt(subVerbs.size());

		for(Object o : subVerbs) {

			AdminSubVerb sv=(AdminSubVerb)o;

			ForSsp.writeInt(sv.verb);
			ForSsp.writeInt(sv.flag);
			ForSsp.writeBytes(sv.data);
			sv.getAttributes().write(ForSsp);

		}

	}

	protected void readBody(Ssp ForSsp) throws IOException {

		// Reads one attribute list per sub-verb, in sending order, replacing that sub-verb's
		// attributes.
		for(Object o : subVerbs) ((AdminSubVerb)o).setAttributes(AttribList.read(ForSsp));

	}

}
