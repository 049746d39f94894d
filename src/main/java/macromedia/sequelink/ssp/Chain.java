package macromedia.sequelink.ssp;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Queued requests, sent as one message: an int count, then per packet a short op, the int
 * reference of its context and its body. The server answers each packet in order: a status byte
 * (1 = body follows), an int count of diagnostics {byte severity (1 = error), string state,
 * int code, string message}, and the body. After all replies are read, the first error is thrown;
 * warnings go to the diagnostic list.
 */
public class Chain {

	private final Ssp ssp;
	private final List<CodecChainedPacket> packets=new ArrayList<>();

	Chain(Ssp ForSsp) { ssp=ForSsp; }

	public void add(CodecChainedPacket ForPacket) { packets.add(ForPacket); }

	public void send(DiagnosticList ForDiagList) throws SQLException {

		// Copied and cleared before anything is written, so packets are never left queued after a
		// failed send.
		List<CodecChainedPacket> sent=new ArrayList<>(packets);
		SQLException error=null;

		packets.clear();

		try {

			ssp.writeInt(sent.size());

			for(CodecChainedPacket p : sent) {
				ssp.writeShort(p.op);
				ssp.writeInt(p.ctxt.getReference());
				p.writeBody(ssp);
			}

			ssp.flush();

			// Every reply is read even after an error, keeping the stream aligned for the next
			// message.
			for(CodecChainedPacket p : sent) {

				int status=ssp.readByte();

				for(int n=ssp.readInt(); n > 0; n--) {

					Diagnostic diag=new Diagnostic(ssp.readByte(), ssp.readString(), ssp.readInt(), ssp.readString());

					if(diag.severity!=Diagnostic.ERROR) {
						ForDiagList.add(diag);
					} else if(error==null) {
						// Only the first error is kept; later errors in the same message are
						// dropped.
						error=diag.getSQLException();
					}

				}

				// The body is read whenever the status is 1, even for a packet that reported an
				// error.
				if(status==1) p.readBody(ssp);

			}

		} catch (IOException e) {

			// An I/O failure is reported with SQLState 08S01, and any remaining replies are left
			// unread.
			throw new SQLException("SSP communication failure: "+e.getMessage(), "08S01", e);

		}

		if(error!=null) throw error;

	}

}
