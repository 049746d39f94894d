/*
 * Builds one authentication round for a Chain. writeBody sends the handle's mechanism name, the
 * outgoing token's bytes and the flag. readBody wraps the server's reply bytes as a new token. The
 * caller adds the packet, sends the chain, and then reads getInputToken.
 */
package macromedia.sequelink.ssp;

import java.io.IOException;

import macromedia.sequelink.auth.MGSSHandle;
import macromedia.sequelink.auth.MGSSToken;
import macromedia.sequelink.ctxt.Context;

/** One authentication round: {string mechanism, bytes token, int flag}; the reply is the server's token. */
public class CodecAuthenticate extends CodecChainedPacket {

	private final MGSSHandle handle;
	private final MGSSToken outputToken;
	private final int flag;
	/**
	 * Stays null until Chain.send reads this packet's reply with status byte 1.
	 */
	private MGSSToken inputToken;

	CodecAuthenticate(Context ForCtxt, MGSSHandle ForHandle, MGSSToken ForToken, int ForFlag) {

		super(AUTHENTICATE, ForCtxt);
		handle=ForHandle;
		outputToken=ForToken;
		flag=ForFlag;

	}

	protected void writeBody(Ssp ForSsp) throws IOException {

		ForSsp.writeString(handle.getMechanism());
		ForSsp.writeBytes(outputToken.getBytes());
		ForSsp.writeInt(flag);

	}

	protected void readBody(Ssp ForSsp) throws IOException { inputToken=new MGSSToken(ForSsp.readBytes()); }

	public MGSSToken getInputToken() { return inputToken; }

}
