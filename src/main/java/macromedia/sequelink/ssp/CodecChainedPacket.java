package macromedia.sequelink.ssp;

import java.io.IOException;

import macromedia.sequelink.ctxt.Context;

/** A request queued on the chain: its op, the context it addresses, its body and its reply. */
public abstract class CodecChainedPacket {

	/**
	 * These are wire values written as shorts, so renumbering them changes the protocol.
	 */
	public static final int ADMIN=1, AUTHENTICATE=2, SET=3, GET=4, SESSION_OPEN=5, LOGOFF=6, COMMIT=7,
		ROLLBACK=8, SAVEPOINT=9, BATCH=10, LOB=11, XA=12, PREPARE=13, EXEC_DIRECT=14, PREP_EXEC=15, EXECUTE=16,
		EXEC_RSN=17, EXEC_BATCH=18, DESCRIBE_COLS=19, DESCRIBE_PARAMS=20, DEFINE=21, FREE=22, FETCH=23, GET_LONG=24,
		PUT_LONG=25, NEXT_RESULT=26, TIMEOUT=27, CLOSE=28, CANCEL=29;

	final int op;
	final Context ctxt;

	protected CodecChainedPacket(int ForOp, Context ForCtxt) {

		op=ForOp;
		ctxt=ForCtxt;

	}

	/**
	 * The defaults write and read no body.
	 */
	protected void writeBody(Ssp ForSsp) throws IOException {}

	protected void readBody(Ssp ForSsp) throws IOException {}

}
