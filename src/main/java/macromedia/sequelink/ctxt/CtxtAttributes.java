package macromedia.sequelink.ctxt;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import macromedia.sequelink.ssp.AttribList;

/**
 * The connection's attributes: where and as whom to connect (host, port, user, password, HUser,
 * HPassword, NewPassword, ServerDataSource, ApplicationName), and the server data source (SDS)
 * attributes. An SDS attribute starts from the connection property of its name and is then
 * replaced by the server's answer to the attribute exchange; null means unset.
 */
public class CtxtAttributes {

	private static final String[] SDS={"BlockFetchForUpdate", "AllowPrefetch", "SLKStaticCursorLongColBuffLen", "TransliterationWorkaroundServer"};
	private static final String[] SDS54={"ORANumber0IsNumeric", "MSSMapLongToDecimal"};
	private static final String[] SDS54ONLY={"WABadDescribeParam54"};

	private final Properties props;
	private final Map<String, Integer> sds=new HashMap<>();

	public CtxtAttributes(Properties ForProperties) {

		props=ForProperties;

		for(String[] group : new String[][] {SDS, SDS54, SDS54ONLY})
			for(String name : group)
				if(props.getProperty(name)!=null) sds.put(name, Integer.valueOf(props.getProperty(name).trim()));

	}

	public String getHost() { return props.getProperty("host"); }
	public String getPort() { return props.getProperty("port"); }
	public String getUser() { return props.getProperty("user"); }
	public String getPassword() { return props.getProperty("password"); }
	public String getHUser() { return props.getProperty("HUser"); }
	public String getHPassword() { return props.getProperty("HPassword"); }
	public String getNewPassword() { return props.getProperty("NewPassword"); }
	public String getServerDataSource() { return props.getProperty("ServerDataSource"); }
	public String getApplicationName() { return props.getProperty("ApplicationName"); }

	/** A new list each call, so the caller may add to it. */
	public AttribList getSDSAttributes() { return get(SDS, 100, new AttribList()); }
	public void getSDSAttributes54(AttribList ForList) { get(SDS54, 200, ForList); }
	public void getSDSAttributes54Only(AttribList ForList) { get(SDS54ONLY, 300, ForList); }

	public void setSDSAttributes(AttribList ForList) { set(SDS, 100, ForList); }
	public void setSDSAttributes54(AttribList ForList) { set(SDS54, 200, ForList); }
	public void setSDSAttributes54Only(AttribList ForList) { set(SDS54ONLY, 300, ForList); }

	public Integer getBlockFetchForUpdate() { return sds.get("BlockFetchForUpdate"); }
	public Integer getAllowPrefetch() { return sds.get("AllowPrefetch"); }
	public Integer getSLKStaticCursorLongColBuffLen() { return sds.get("SLKStaticCursorLongColBuffLen"); }
	public Integer getTransliterationWorkaroundServer() { return sds.get("TransliterationWorkaroundServer"); }
	public Integer getORANumber0IsNumeric() { return sds.get("ORANumber0IsNumeric"); }
	public Integer getMSSMapLongToDecimal() { return sds.get("MSSMapLongToDecimal"); }
	public Integer getWABadDescribeParam54() { return sds.get("WABadDescribeParam54"); }

	/** The attribute of group entry i has the id base+1+i. */
	private AttribList get(String[] ForGroup, int ForBase, AttribList ForList) {

		for(int i=0; i < ForGroup.length; i++) {
			Integer v=sds.get(ForGroup[i]);
			if(v!=null) ForList.addInteger(ForBase+1+i, v);
		}

		return ForList;

	}

	private void set(String[] ForGroup, int ForBase, AttribList ForList) {

		for(int i=0; i < ForGroup.length; i++) {
			Integer v=ForList.getInteger(ForBase+1+i);
			if(v==null) sds.remove(ForGroup[i]); else sds.put(ForGroup[i], v);
		}

	}

}
