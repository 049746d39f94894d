package macromedia.sequelink.ctxt;

import java.sql.SQLException;

import macromedia.sequelink.ssp.DiagnosticList;
import macromedia.sequelink.ssp.GetSetting;
import macromedia.sequelink.ssp.SetSetting;
import macromedia.sequelink.ssp.Ssp;
import macromedia.sequelink.ssp.Chain;

/**
 * A context on the server, addressed by its reference (0 for the connection, the server's number
 * for a session); its settings are read and written through GET/SET packets.
 */
public abstract class Context {

	protected int type;
	protected int reference;
	protected boolean isActive;
	protected Ssp ssp;
	protected Chain chain;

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

}
