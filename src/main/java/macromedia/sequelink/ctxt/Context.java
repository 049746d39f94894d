package macromedia.sequelink.ctxt;

import java.io.IOException;
import java.sql.SQLException;

import macromedia.sequelink.ssp.CodecChainedPacket;
import macromedia.sequelink.ssp.DiagnosticList;
import macromedia.sequelink.ssp.GetSetting;
import macromedia.sequelink.ssp.SetSetting;
import macromedia.sequelink.ssp.Ssp;
import macromedia.sequelink.ssp.Chain;

/**
 * A context on the server, addressed by its reference (0 for the connection, the server's number
 * for a session, the client's number for a statement); its settings are read and written through
 * GET/SET packets.
 */
public abstract class Context {

	protected int type;
	protected int reference;
	protected boolean isActive;
	protected Ssp ssp;
	protected Chain chain;

	/** Writes a request body or reads a reply body. */
	protected interface Body { void run(Ssp ForSsp) throws IOException; }

	public int getReference() { return reference; }

	public Ssp getSsp() { return ssp; }

	public void getInfo(GetSetting[] ForSettings, DiagnosticList ForDiagList) throws SQLException {

		chain.add(ssp.getCodecGetSettings(ForSettings, this));
		chain.send(ForDiagList);

	}

	public void setInfo(SetSetting[] ForSettings, DiagnosticList ForDiagList) throws SQLException {

		chain.add(ssp.getCodecSetSettings(ForSettings, this));
		chain.send(ForDiagList);

	}

	/** A packet of this context; either body may be null. */
	protected CodecChainedPacket packet(int ForOp, Body ForRequest, Body ForReply) {

		return new CodecChainedPacket(ForOp, this) {

			protected void writeBody(Ssp ForSsp) throws IOException { if(ForRequest!=null) ForRequest.run(ForSsp); }

			protected void readBody(Ssp ForSsp) throws IOException { if(ForReply!=null) ForReply.run(ForSsp); }

		};

	}

	/** Sends one packet of this context (with any queued before it) and reads its reply. */
	protected void send(int ForOp, Body ForRequest, Body ForReply, DiagnosticList ForDiagList) throws SQLException {

		chain.add(packet(ForOp, ForRequest, ForReply));
		chain.send(ForDiagList);

	}

}
