/*
 * Manages one server connection and the session opened over it. connect builds the transport, asks
 * the server for its authentication mechanisms, runs the token exchange, and sends queued startup
 * settings with an admin request. It then stores the attributes the server returns and creates a
 * SessionContext, whose pid cache backs most of the option getters. Most later calls forward to
 * sesCtxt or read pidCache, so connect must succeed before them. On a connect failure, and on
 * close, deactivate logs the session off and closes the transport.
 */
package macromedia.sequelink.ctxt.conn;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.Properties;

import macromedia.sequelink.SequeLinkProperties;
import macromedia.sequelink.admin.AdminSubVerb;
import macromedia.sequelink.auth.MGSSException;
import macromedia.sequelink.auth.MGSSFactory;
import macromedia.sequelink.auth.MGSSHandle;
import macromedia.sequelink.auth.MGSSToken;
import macromedia.sequelink.compat.Jdk;
import macromedia.sequelink.ctxt.Context;
import macromedia.sequelink.ctxt.CtxtAttributes;
import macromedia.sequelink.ctxt.PidList;
import macromedia.sequelink.describe.VariableDescriptor;
import macromedia.sequelink.ssp.AttribList;
import macromedia.sequelink.ssp.BinarySetSetting;
import macromedia.sequelink.ssp.CodecAdmin;
import macromedia.sequelink.ssp.CodecAuthenticate;
import macromedia.sequelink.ssp.CodecChainedPacket;
import macromedia.sequelink.ssp.DiagnosticList;
import macromedia.sequelink.ssp.GetSetting;
import macromedia.sequelink.ssp.IntegerGetSetting;
import macromedia.sequelink.ssp.IntegerSetSetting;
import macromedia.sequelink.ssp.Message;
import macromedia.sequelink.ssp.SetSetting;
import macromedia.sequelink.ssp.SlXid;
import macromedia.sequelink.ssp.SspFactory;
import macromedia.sequelink.ssp.SspLob;
import macromedia.sequelink.ssp.StringGetSetting;
import macromedia.sequelink.ssp.StringSetSetting;
import macromedia.sequelink.util.JDBCLogger;
import macromedia.sequelink.util.SlXaException;
import macromedia.sequelink.util.UnSyncVector;

/**
 * ssp, chain, isActive, type, setInfo and getInfo are used here but not declared, so they come
 * from Context.
 */
public class ConnectionContext extends Context {

	/**
	 * Connection attributes given at construction; they supply credentials and options and receive
	 * the attributes the server returns during connect.
	 */
	CtxtAttributes ctxtAttr;
	JDBCLogger logger;
	/**
	 * Null until connect finishes; deactivate clears it only when closing the transport fails.
	 */
	SessionContext sesCtxt;
	/**
	 * Copied from the session in connect. Setters remove their entry before sending so the next
	 * getter fetches the new value instead of a cached one.
	 */
	PidList pidCache;
	
	/**
	 * Created in doConnect only when the transport supports cancel, so its nullness is what
	 * supportsCancel reports.
	 */
	private Object cancelMutex;
	
	public ConnectionContext(CtxtAttributes ForCtxtAttr, JDBCLogger ForLogger) {
	
		ctxtAttr=ForCtxtAttr;
		logger=ForLogger;
		
		type=1;
	
	}
	
	public void log(String message) { logger.println(message); }
	
	/**
	 * The context object itself is the lock for network traffic, separate from the cancel lock.
	 */
	public Object getNetMutex() { return this; }
	
	public boolean supportsCancel() { return cancelMutex != null;}
	public Object getCancelMutex() { return cancelMutex; }
	
	public void connect(boolean ForAutoCommit, DiagnosticList ForDiagList) throws SQLException {

		try {
			
			// Opens the transport and authenticates; the later steps need the ssp and chain that
			// this sets up.
			doConnect(ForDiagList);
	
			// Only queues setting packets on the chain; they go out with the chain.send below,
			// together with the admin request.
			doInitialProvides(ForDiagList);
			
			AttribList attrib=ctxtAttr.getSDSAttributes();
			
			// Servers at or above the first version get the extra attributes, and those also below
			// the second version get the 54Only set too. A version between the two gets both sets,
			// while one at or above the second gets only the 54 set.
			if(ssp.getServerVersion()>=84148224) {
			
				if(ssp.getServerVersion() < 84213760) ctxtAttr.getSDSAttributes54Only(attrib);
				ctxtAttr.getSDSAttributes54(attrib);
			
			}
			
			// Tags this admin request with 77, where the request in doConnect used 76.
			attrib.addInteger(1, 77);
			
			AdminSubVerb sv=new AdminSubVerb(106, 0, null, attrib);
			UnSyncVector vec=new UnSyncVector();
			
			vec.addElement(sv);
			
			CodecAdmin admin=ssp.getCodecAdmin(this, vec);
			
			chain.add(admin);
			
			chain.send(ForDiagList);
	
			// The send fills sv with the server's reply, which replaces the request attributes.
			attrib=sv.getAttributes();
			
			ctxtAttr.setSDSAttributes(attrib);
			
			if(ssp.getServerVersion()>=84148224) {
			
				if(ssp.getServerVersion()<84213760) ctxtAttr.setSDSAttributes54Only(attrib);
				ctxtAttr.setSDSAttributes54(attrib);
			
			}
			
			// Both workaround codes are set before applyTransliterationWorkarounds, which uses
			// them.
			ssp.setTransliterationWorkaroundClient(getTransliterationWorkaroundClient());
			ssp.setTransliterationWorkaroundServer(getTransliterationWorkaroundServer());
			ssp.applyTransliterationWorkarounds();
	
			// Created last, from the returned attributes; pidCache is only usable after this
			// point.
			sesCtxt=new SessionContext(this, ForAutoCommit, ctxtAttr, attrib, ForDiagList);
			pidCache=sesCtxt.pidCache;
			
		} catch (SQLException sqlex) {
			
			// Cleanup errors are swallowed so the caller gets the original exception, rethrown
			// below.
			try {
				
				deactivate(ForDiagList);
				
			} catch (SQLException sq) {}
			
			throw sqlex;
			
		}

	}
	
	/**
	 * isActive is cleared first. Logoff failures of any kind are ignored so the transport still
	 * gets closed. If close fails, both references are dropped and the exception is rethrown; if
	 * it succeeds, they are kept.
	 */
	public void deactivate(DiagnosticList ForDiagList) throws SQLException {
	
		isActive=false;
		
		try {
		
			// A session exists only if connect got as far as creating it.
			if(sesCtxt != null) doLogoff(ForDiagList);
			
		} catch (Throwable t) {
			
			// do nothing
			
		}
		
		try {
		
			if(ssp!=null) ssp.close();
		
		} catch (SQLException sqlex) {
			
			sesCtxt = null;
		
			ssp = null;
			
			throw sqlex;
			
		}

	}
	
	/**
	 * The returned value is ignored; the check passes unless the round trip throws.
	 */
	public void testAlive(DiagnosticList ForDiagList) throws SQLException {
	
		StringGetSetting gsSetting=new StringGetSetting(11129);
		
		GetSetting[] gsList={gsSetting};
		
		sesCtxt.getInfo(gsList, ForDiagList);
	
	}
	
	public CtxtAttributes getCtxtAttributes() { return ctxtAttr; }
	
	public PidList getPidList() { return pidCache; }

	public int getSesRef() { return sesCtxt.getReference();}	
	
    public void commit(DiagnosticList ForDiagList) throws SQLException { sesCtxt.commit(true, ForDiagList); }
    
    public void rollback(DiagnosticList ForDiagList) throws SQLException { sesCtxt.rollback(ForDiagList); }

	/**
	 * Maps true to 1 and false to 0, after dropping the cached value so getAutoCommit asks the
	 * server again.
	 */
	public void setAutoCommit(boolean ForAutoCommit, DiagnosticList ForDiagList) throws SQLException {
	
		Integer PID=new Integer(11103);
		pidCache.removePid(PID);

		int autoCommitValue=ForAutoCommit?1:0;
	
		IntegerSetSetting setSetting=new IntegerSetSetting(11103, autoCommitValue);
		
		SetSetting[] setSettingList={setSetting};
		
		sesCtxt.setInfo(setSettingList, ForDiagList);
		
	}
	
	public boolean getAutoCommit(DiagnosticList ForDiagList) throws SQLException {
	
		// Only exactly 1 counts as on; any other value reads as false.
		int value=pidCache.getPidInt(11103, ForDiagList);
		
		return value==1;
		
	}
	
	public boolean supportsCatalogs(DiagnosticList ForDiagList) throws SQLException {
	
		// Any nonzero option means catalogs are supported.
		int option=pidCache.getPidInt(11148, ForDiagList);
		
		return option!=0;
		
	}

	public void setCatalog(String ForCatalog, 	DiagnosticList ForDiagList) throws SQLException {

		// Returns silently without sending anything when the server has no catalog support.
		if(!supportsCatalogs(ForDiagList)) return;

		Integer PID=new Integer(11128);
		pidCache.removePid(PID);

		StringSetSetting setSetting=new StringSetSetting(11128, ForCatalog);
		
		SetSetting[] setSettingList={setSetting};
		
		sesCtxt.setInfo(setSettingList, ForDiagList);

	}

	public String getCatalog(DiagnosticList ForDiagList) throws SQLException {

		// Returns null when catalogs are unsupported. Otherwise the cached entry is dropped first,
		// so every call fetches the catalog from the server.
		if(!supportsCatalogs(ForDiagList)) return null;

		Integer PID=new Integer(11128);
		pidCache.removePid(PID);

		return pidCache.getPidString(11128, ForDiagList);

	}

	public void setTransactionIsolation(int ForIsolationLevel, DiagnosticList ForDiagList) throws SQLException {
	
		// Commits before the isolation change is sent, passing false where commit() passes true.
		sesCtxt.commit(false, ForDiagList);
	
		Integer PID=new Integer(11167);
		pidCache.removePid(PID);
	
		IntegerSetSetting setSetting=new IntegerSetSetting(11167, ForIsolationLevel);
		
		SetSetting[] setSettingList={setSetting};
	
		sesCtxt.setInfo(setSettingList, ForDiagList);

	}
	
	
	public int getTransactionIsolation(DiagnosticList ForDiagList) throws SQLException {

		return pidCache.getPidInt(11167, ForDiagList);

	}

	public boolean supportsTransactionIsolation(int ForLevel, DiagnosticList ForDiagList) throws SQLException {
		
		int isolations;

		isolations = pidCache.getPidInt(11168, ForDiagList);

		// The server value is a bit mask. For example, mask 10 (binary 1010) with level 2 gives
		// true, and with level 4 gives false.
		return (isolations & ForLevel) != 0;

	}

	public int supportsLobs(DiagnosticList ForDiagList) throws SQLException {
	
		int retval;
		
		// Servers below this version report 0 without a round trip.
		if(ssp.getServerVersion() < 84082688) 
			retval=0;
		else 
			retval=pidCache.getPidInt(11404, ForDiagList);
		
		return retval;
		
	}
	
	public VariableDescriptor[] getCursorDescribe() { return sesCtxt.cursorDescriptors; }
	
	public VariableDescriptor[] getParamDescribe() { return sesCtxt.paramDescriptors; }
	
	/**
	 * describeParam 0 means no support. deferDescribeParam is false only for 1, so 2 reports both
	 * support and deferral.
	 */
	public boolean supportsDescribeParam() { return sesCtxt.describeParam!=0; }
	
	/**
	 * Lazily cached options, with null meaning not read yet. Each is read once from ctxtAttr and
	 * reused, so later changes to ctxtAttr are not seen.
	 */
	private Boolean _allowBlockFetch;
	private Boolean _allowPrefetch;
	private Integer _SLKStaticCursorLongColBuffLen;
	private Boolean _ORANumber0IsNumeric;
	private Boolean _MSSMapLongToDecimal;
	private Boolean _WABadDescribeParam54;
	
	/**
	 * Defaults to true when the attribute is unset, unlike the other cached flags, which default
	 * to false. Any nonzero value is true.
	 */
	public boolean allowBlockFetch() {
	
		Integer attrval;
		
		if(_allowBlockFetch==null) {
		
			attrval=ctxtAttr.getBlockFetchForUpdate();
			
			if(attrval==null) {
			
				_allowBlockFetch=Boolean.TRUE;
				
			} else {
			
				_allowBlockFetch = attrval.intValue()==0 ? Boolean.FALSE : Boolean.TRUE;
			
			}
			
		}
		
		return _allowBlockFetch;
		
	}

	public boolean allowPrefetch() {
	
		Integer attrval;
		
		if(_allowPrefetch==null) {
		
			attrval=ctxtAttr.getAllowPrefetch();
			
			if(attrval==null) {
			
				_allowPrefetch=Boolean.FALSE;
				
			} else {
			
				_allowPrefetch = attrval.intValue()==0 ? Boolean.FALSE : Boolean.TRUE;
			
			}
			
		}
		
		return _allowPrefetch;
		
	}
	
	/**
	 * The attribute is in kilobytes and the cache holds bytes. Unset gives 4096, and a configured
	 * 8 gives 8192.
	 */
	public int getSLKStaticCursorLongColBuffLen() {
	
		if(_SLKStaticCursorLongColBuffLen==null) {
		
			_SLKStaticCursorLongColBuffLen=ctxtAttr.getSLKStaticCursorLongColBuffLen();
			
			if(_SLKStaticCursorLongColBuffLen==null) {
			
				_SLKStaticCursorLongColBuffLen=new Integer(4*1024);
			
			} else {
			
				// configured value is in kilobytes
				_SLKStaticCursorLongColBuffLen=new Integer(_SLKStaticCursorLongColBuffLen.intValue()*1024);
			
			}
		
		}
		
		return _SLKStaticCursorLongColBuffLen.intValue();
		
	}
	
	public boolean ORANumber0IsNumeric() {
	
		Integer attrval;
		
		if(_ORANumber0IsNumeric==null) {
		
			attrval=ctxtAttr.getORANumber0IsNumeric();
			
			if(attrval==null) {
			
				_ORANumber0IsNumeric=Boolean.FALSE;
				
			} else {
			
				_ORANumber0IsNumeric = attrval.intValue()==0 ? Boolean.FALSE : Boolean.TRUE;
			
			}
			
		}
		
		return _ORANumber0IsNumeric;
		
	}
	
	public boolean MSSMapLongToDecimal() {
	
		Integer attrval;
		
		if(_MSSMapLongToDecimal==null) {
		
			attrval=ctxtAttr.getMSSMapLongToDecimal();
			
			if(attrval==null) {
			
				_MSSMapLongToDecimal=Boolean.FALSE;
				
			} else {
			
				_MSSMapLongToDecimal = attrval.intValue()==0 ? Boolean.FALSE : Boolean.TRUE;
			
			}
			
		}
		
		return _MSSMapLongToDecimal;
		
	}

	public boolean WABadDescribeParam54() {
	
		Integer attrval;
		
		if(_WABadDescribeParam54==null) {
		
			attrval=ctxtAttr.getWABadDescribeParam54();
			
			if(attrval==null) {
			
				_WABadDescribeParam54=Boolean.FALSE;
				
			} else {
			
				_WABadDescribeParam54 = attrval.intValue()==0 ? Boolean.FALSE : Boolean.TRUE;
			
			}
			
		}
		
		return _WABadDescribeParam54;
		
	}
	
	private int getTransliterationWorkaroundServer() {
	
		Integer workaround=ctxtAttr.getTransliterationWorkaroundServer();
		
		// Unset means 0.
		return workaround==null ? 0 : workaround.intValue();
	
	}
	
	// picks the workaround from the platform's default encoding
	private int getTransliterationWorkaroundClient() {
	
		// The empty reader exists only to learn the default charset name through getEncoding,
		// which gives historical names such as MS932. MS932 and SJIS map to 1, EUC_JP to 2, and
		// anything else to 0.
		InputStreamReader tmp=new InputStreamReader(new ByteArrayInputStream(new byte[0]));
		
		String charset=tmp.getEncoding();
		
		if("MS932".equals(charset))
			return 1;
		else if("SJIS".equals(charset))
			return 1;
		else if("EUC_JP".equals(charset))
			return 2;
		
		return 0;
	
	}
	
	/**
	 * True for every describeParam value except 1.
	 */
	public boolean deferDescribeParam() { return sesCtxt.describeParam!=1; }

	/**
	 * Forwards to the session, which throws BatchUpdateException rather than a plain SQLException.
	 */
	public int[] executeBatch(UnSyncVector ForSqlList, DiagnosticList ForDiagList) throws BatchUpdateException {
		
		return sesCtxt.executeBatch(ForSqlList, ForDiagList);
		
	}
	
	public String getKeysetName(DiagnosticList ForDiagList) throws SQLException { return pidCache.getPidString(11027, ForDiagList); }

	public int getRowIdOptions(DiagnosticList ForDiagList) throws SQLException { return pidCache.getPidInt(11029, ForDiagList); }
	
	public boolean supportsQueryTimeout(DiagnosticList ForDiagList) throws SQLException { 
		
		// Only exactly 1 means timeouts are supported.
		return 1 == pidCache.getPidInt(11026, ForDiagList);
		
	}
	
	public String getDefaultParameterEncoding(DiagnosticList ForDiagList) throws SQLException {
	
		return pidCache.getPidString(11277, ForDiagList);
	
	}
    
	public void setSavepoint(String ForName, DiagnosticList ForDiagList)  throws SQLException { sesCtxt.setSavepoint(ForName, ForDiagList); }

	public void releaseSavepoint(String ForName, DiagnosticList ForDiagList)  throws SQLException { sesCtxt.releaseSavepoint(ForName, ForDiagList); }
	
	public void rollbackToSavepoint(String ForName, DiagnosticList ForDiagList)  throws SQLException { sesCtxt.rollbackToSavepoint(ForName, ForDiagList); }
	
	public void getLobLength(SspLob ForSspLob, DiagnosticList ForDiagList) throws SQLException {
	
		sesCtxt.getLobLength(ForSspLob, ForDiagList);
	
	}
	
	public int getLobData(SspLob ForSspLob, byte[] ForBuffer, int ForOffset, long ForPos, int ForLength, DiagnosticList ForDiagList) throws SQLException {
		
		return sesCtxt.getLobData(ForSspLob, ForBuffer, ForOffset, ForPos, ForLength, ForDiagList);
		
	}
	
	public int setLobData(SspLob ForSspLob, byte[] ForBuffer, int ForOffset, long ForPos, int ForLength, DiagnosticList ForDiagList) throws SQLException {
		
		return sesCtxt.setLobData(ForSspLob, ForBuffer, ForOffset, ForPos, ForLength, ForDiagList);
		
	}
	
	public void lobTruncate(SspLob ForSspLob, long ForLength, DiagnosticList ForDiagList) throws SQLException {
	
		sesCtxt.lobTruncate(ForSspLob, ForLength, ForDiagList);
		
	}
	
	public long getLobPosition(SspLob ForSspLob, byte[] ForPattern, long ForStart, DiagnosticList ForDiagList) throws SQLException { return sesCtxt.getLobPosition(ForSspLob, ForPattern, ForStart, ForDiagList); }

	/**
	 * Goes through the context-level setInfo rather than the session.
	 */
	public void doUnlock(DiagnosticList ForDiagList) throws SQLException {
	
		IntegerSetSetting sett=new IntegerSetSetting(2021, 0);

		SetSetting[] setL={sett};
		
		setInfo(setL, ForDiagList);
		
	}

	/**
	 * Does nothing unless the OEMID property is present. The name with its literal prefix is
	 * hashed without transliteration. Each digest byte is written as an unsigned decimal with no
	 * separators, so bytes 0x0A and 0xFF give "10255". A mismatch throws 7448, and a match
	 * unlocks.
	 */
	public void setOemId(String ForOemId, DiagnosticList ForDiagList) throws SQLException {
	
		String authStr=SequeLinkProperties.getInstance().getProperty("OEMID");
		
		// only unlock if an OEMID property was found
		if(authStr!=null) {
			
			byte[] hashedName=shash("JavaLink"+ForOemId, false);
			
			StringBuffer constructedString=new StringBuffer();
			
			for(int i=0; i < hashedName.length; i++)
				constructedString.append(((int)hashedName[i]) & 0x000000FF);
		
			if(!authStr.equals(constructedString.toString())) 
				throw Message.Gen.getSqlException(7448);
			else
				doUnlock(ForDiagList);
			
		}
		
	}
	
	/**
	 * The digest of the transliterated id is sent as binary setting 2022. A null or empty id
	 * throws in shash before anything is sent.
	 */
	public void setApplicationId(String ForApplicationId, DiagnosticList ForDiagList) throws SQLException{
		
		byte[] supportsBin=shash(ForApplicationId, true);
		BinarySetSetting bsetting=new BinarySetSetting(2022, supportsBin);
		SetSetting[] setSettings={bsetting};
		setInfo(setSettings, ForDiagList);
		
	}
	
	/**
	 * Rejects null or empty input with 7393. Otherwise it uses the transport's transliteration, or
	 * keeps only the low 8 bits of each char, so 0x20AC becomes 0xAC. The bytes are then hashed
	 * through Jdk.
	 */
	private byte[] shash(String ForString, boolean ForTransliterate) throws SQLException {
	
		byte[] cstr;
		
		if(ForString==null || ForString.length()==0)
			throw Message.Gen.getSqlException(7393, "data");
		
		if(ForTransliterate)
			cstr=ssp.transliterate(ForString);
		else {
			
			int len=ForString.length();
			
			cstr=new byte[len];
			
			for(int i=0; i < len; i++)
				cstr[i]=(byte)(ForString.charAt(i) & 0x00FF);
			
		}
		
		return Jdk.getInstance().shash(cstr);
		
	}
	/**
	 * Asks the session, while the checks in this class ask ssp directly.
	 */
	public int getServerVersion() { return sesCtxt.getServerVersion(); }
	
	/**
	 * Reads setting 2035 and maps -1 to 0. Any SQLException becomes a bare SlXaException.
	 */
	public int getXaTransactionTimeout(DiagnosticList ForDiagList) throws SlXaException {
		
		int retval;
		
		try {
		
			IntegerGetSetting timeoutPid=new IntegerGetSetting(2035);
			GetSetting[] pids={timeoutPid};
			getInfo(pids, ForDiagList);
			
			retval=((Integer)timeoutPid.getInfo()).intValue();
			
			if(retval==-1) retval=0;
			
		} catch (SQLException sqlex) {
			
			throw new SlXaException();
			
		}
		
		return retval;
		
	}
	
	/**
	 * Every XA call forwards to the session, so connect must have succeeded first.
	 */
	public void xa_open(DiagnosticList ForSqlList) throws SQLException { sesCtxt.xa_open(ForSqlList); }
	public void xa_close(DiagnosticList ForSqlList) throws SQLException { sesCtxt.xa_close(ForSqlList); }
	public void xa_start(SlXid ForXid, int ForFlags) throws SlXaException { sesCtxt.xa_start(ForXid, ForFlags); }
	public void xa_end(SlXid ForXid, int ForFlags) throws SlXaException { sesCtxt.xa_end(ForXid, ForFlags); }
	public int xa_prepare(SlXid ForXid) throws SlXaException { return sesCtxt.xa_prepare(ForXid); }
	public void xa_commit(SlXid ForXid, boolean ForOnePhase) throws SlXaException { sesCtxt.xa_commit(ForXid, ForOnePhase); }
	public void xa_rollback(SlXid ForXid) throws SlXaException { sesCtxt.xa_rollback(ForXid); }
	public void xa_forget(SlXid ForXid) throws SlXaException { sesCtxt.xa_forget(ForXid); }
	public SlXid[] xa_recover(int ForFlags) throws SlXaException { return sesCtxt.xa_recover(ForFlags); }
	
	/**
	 * Sets up the transport and chain, sends an admin request tagged 76, and reads the mechanism
	 * list under 76 and the target name under 276. It then authenticates with them. The cancel
	 * lock exists only if the transport supports cancel.
	 */
	private void doConnect(DiagnosticList ForDiagList) throws SQLException {
	
		ssp=SspFactory.GetSsp(ctxtAttr);
		
		isActive=true;
		
		if(ssp.supportsCancel()) cancelMutex=new Object();
		
		chain=ssp.getChain();
		
		AttribList attList=new AttribList();
		
		attList.addInteger(1, 76);
		AdminSubVerb sv=new AdminSubVerb(106, 0, null, attList);
		
		UnSyncVector vec=new UnSyncVector();
		
		vec.addElement(sv);
		
		CodecAdmin admin=ssp.getCodecAdmin(this, vec);
		
		chain.add(admin);

		chain.send(ForDiagList);
		
		attList=sv.getAttributes();
		
		authenticate(ForDiagList, attList.getStringValues(76), attList.getStringValue(276));

	}
	
	/**
	 * Copies only the non-null credentials into the handle, then loops until the handle reports
	 * established. Each non-null token is sent to the server and its reply becomes the next input.
	 * A missing handle throws 7434, and MGSSException becomes 7853 with its message.
	 */
	private void authenticate(DiagnosticList ForDiagList, String[] ForMechs, String ForTargetName) throws SQLException {
	
		MGSSHandle mgssHandle = null;
        MGSSToken outputToken=null;
        MGSSToken inputToken=null;
        Properties connProperties;
        String v;

		SequeLinkProperties properties=SequeLinkProperties.getInstance();
        
        try {
            
            mgssHandle=(new MGSSFactory(properties)).create(ForMechs);

            if(mgssHandle==null) throw Message.Gen.getSqlException(7434);
            
            connProperties = new Properties();
            
            v=ctxtAttr.getUser();
            if(v!=null) connProperties.put("UID", v);
            
            v=ctxtAttr.getPassword();
            if(v!=null) connProperties.put("PWD", v);
            
            v=ctxtAttr.getHUser();
            if(v!=null) connProperties.put("HUID", v);
            
            v=ctxtAttr.getHPassword();
            if(v!=null) connProperties.put("HPWD", v);
            
            v=ctxtAttr.getNewPassword();
            if(v!=null) connProperties.put("NEWPWD", v);
            
            mgssHandle.setAttribs(connProperties);
            
            while(!mgssHandle.isEstablished()) {

                // outputToken starts null, so the first call has no server input; after a null
                // return the next call also gets null.
                outputToken=mgssHandle.establishClientContext(null, ForTargetName, outputToken);
                if(outputToken!=null) {
					
                    CodecAuthenticate codecAuthenticate=ssp.getCodecAuthenticate(this, mgssHandle, outputToken,0);
					
					chain.add(codecAuthenticate);
                    chain.send(ForDiagList);
                    
                    inputToken=codecAuthenticate.getInputToken();
                    outputToken=inputToken;
                    
                }
                
            }
            
        } catch(MGSSException mgssEx) {
            
            throw Message.Gen.getSqlException(7853, mgssEx.getMessage());
            
        }
        
	}

	/**
	 * Queues packets only; connect sends them. The data-source setting is added only when set, and
	 * the application name only for servers at or above this version, with a default name when
	 * none is configured.
	 */
	private void doInitialProvides(DiagnosticList ForDiagList) throws SQLException {
	
		String dataSource=ctxtAttr.getServerDataSource();
		
		if(dataSource!=null) {
			
			SetSetting[] settings= {new StringSetSetting(2016, dataSource)};
			
			CodecChainedPacket codecProvide=ssp.getCodecSetSettings(settings, this);
			
			chain.add(codecProvide);
			
		}

		if(ssp.getServerVersion() >= 84082688) {
		
			String appId=ctxtAttr.getApplicationName();
			if(appId==null) appId="SequeLink JDBC Application";
				
			SetSetting[] settings= {new StringSetSetting(2034, appId)};
			
			CodecChainedPacket codecProvide=ssp.getCodecSetSettings(settings, this);
			
			chain.add(codecProvide);
			
		}
		
	}
	
	private void doLogoff(DiagnosticList ForDiagList) throws SQLException { sesCtxt.deactivate(ForDiagList); }

}
