package macromedia.sequelink.ctxt;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import macromedia.sequelink.ssp.DiagnosticList;
import macromedia.sequelink.ssp.GetSetting;
import macromedia.sequelink.ssp.IntegerGetSetting;
import macromedia.sequelink.ssp.StringGetSetting;

/** The session's settings as last read; a pid not held is read from the server and kept. */
public class PidList {

	private final Context ctxt;
	private final Map<Integer, Object> pids=new HashMap<>();

	public PidList(Context ForCtxt) { ctxt=ForCtxt; }

	public void removePid(Integer ForPid) { pids.remove(ForPid); }

	public int getPidInt(int ForPid, DiagnosticList ForDiagList) throws SQLException {

		return (Integer)getPid(ForPid, new IntegerGetSetting(ForPid), ForDiagList);

	}

	public String getPidString(int ForPid, DiagnosticList ForDiagList) throws SQLException {

		return (String)getPid(ForPid, new StringGetSetting(ForPid), ForDiagList);

	}

	private Object getPid(int ForPid, GetSetting ForSetting, DiagnosticList ForDiagList) throws SQLException {

		if(!pids.containsKey(ForPid)) {

			ctxt.getInfo(new GetSetting[] {ForSetting}, ForDiagList);
			pids.put(ForPid, ForSetting.getInfo());

		}

		return pids.get(ForPid);

	}

}
