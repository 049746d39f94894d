package macromedia.sequelink.ctxt.conn;

import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.SQLException;

import macromedia.sequelink.ctxt.Context;
import macromedia.sequelink.ctxt.CtxtAttributes;
import macromedia.sequelink.ctxt.PidList;
import macromedia.sequelink.describe.VariableDescriptor;
import macromedia.sequelink.ssp.AttribList;
import macromedia.sequelink.ssp.CodecChainedPacket;
import macromedia.sequelink.ssp.DiagnosticList;
import macromedia.sequelink.ssp.SlXid;
import macromedia.sequelink.ssp.Ssp;
import macromedia.sequelink.ssp.SspLob;
import macromedia.sequelink.util.SlXaException;
import macromedia.sequelink.util.UnSyncVector;

/**
 * The session on the server (context type 2). Opening it sends {byte autocommit}; the server
 * answers the session reference, the describe-param byte (0 none, 1 immediate, else deferred) and
 * the describe item ids it fills for cursors and for parameters (int count + ids each).
 * Session requests and their bodies (replies after the arrow):
 * LOGOFF; COMMIT {byte explicit}; ROLLBACK; SAVEPOINT {byte 1 set/2 release/3 rollback to, string};
 * BATCH {int n, n strings} -> {int k, k counts} (k < n with an error when statement k+1 failed);
 * LOB {byte op, long locator, ...}: 1 length -> long; 2 read {long pos, int len} -> bytes;
 * 3 write {long pos, bytes} -> int; 4 truncate {long len}; 5 position {bytes, long start} -> long;
 * XA {byte op (1 open, 2 close, 3 start, 4 end, 5 prepare, 6 commit, 7 rollback, 8 forget,
 * 9 recover), int format id (-1 without xid), bytes gtrid, bytes bqual, int flags} ->
 * {int rc, int n, n xids}.
 */
public class SessionContext extends Context {

	/**
	 * Created only after the session open succeeds, since a failing send throws before this point.
	 */
	PidList pidCache;
	VariableDescriptor[] cursorDescriptors;
	VariableDescriptor[] paramDescriptors;
	/**
	 * 0 means no parameter describe, 1 means immediate, and any other value means deferred.
	 */
	byte describeParam;

	public SessionContext(ConnectionContext ForConCtxt, boolean ForAutoCommit, CtxtAttributes ForCtxtAttr, AttribList ForSDSAttributes, DiagnosticList ForDiagList) throws SQLException {

		type=2;
		ssp=ForConCtxt.getSsp();
		chain=ssp.getChain();

		// The open request addresses the connection context, because this session has no reference
		// until the reply assigns one.
		chain.add(new CodecChainedPacket(CodecChainedPacket.SESSION_OPEN, ForConCtxt) {

			protected void writeBody(Ssp ForSsp) throws IOException { ForSsp.writeByte(ForAutoCommit ? 1 : 0); }

			protected void readBody(Ssp ForSsp) throws IOException {

				// The reply must be read in this order: reference, describe byte, cursor item ids,
				// then parameter item ids.
				reference=ForSsp.readInt();
				describeParam=(byte)ForSsp.readByte();
				cursorDescriptors=readDescriptors(ForSsp);
				paramDescriptors=readDescriptors(ForSsp);

			}

		});
		// Send throws on an error diagnostic, so a failed open leaves isActive false and pidCache
		// null.
		chain.send(ForDiagList);

		isActive=true;
		pidCache=new PidList(this);

	}

	/**
	 * An int count followed by that many item ids. A count of 0 gives an empty array. Each
	 * descriptor has a null value and serves as the template for StatementContext.readDescribe.
	 */
	private static VariableDescriptor[] readDescriptors(Ssp ForSsp) throws IOException {

		VariableDescriptor[] descriptors=new VariableDescriptor[ForSsp.readInt()];

		for(int i=0; i < descriptors.length; i++) descriptors[i]=new VariableDescriptor(ForSsp.readInt());

		return descriptors;

	}

	public int getServerVersion() { return ssp.getServerVersion(); }

	public void deactivate(DiagnosticList ForDiagList) throws SQLException {

		// Cleared before LOGOFF is sent, so the session stays inactive even when the logoff fails.
		isActive=false;
		send(CodecChainedPacket.LOGOFF, null, null, ForDiagList);

	}

	public void commit(boolean ForExplicit, DiagnosticList ForDiagList) throws SQLException {

		send(CodecChainedPacket.COMMIT, s -> s.writeByte(ForExplicit ? 1 : 0), null, ForDiagList);

	}

	public void rollback(DiagnosticList ForDiagList) throws SQLException { send(CodecChainedPacket.ROLLBACK, null, null, ForDiagList); }

	public void setSavepoint(String ForName, DiagnosticList ForDiagList) throws SQLException { savepoint(1, ForName, ForDiagList); }

	public void releaseSavepoint(String ForName, DiagnosticList ForDiagList) throws SQLException { savepoint(2, ForName, ForDiagList); }

	public void rollbackToSavepoint(String ForName, DiagnosticList ForDiagList) throws SQLException { savepoint(3, ForName, ForDiagList); }

	/**
	 * ForOp is 1 to set, 2 to release and 3 to roll back to the named savepoint.
	 */
	private void savepoint(int ForOp, String ForName, DiagnosticList ForDiagList) throws SQLException {

		send(CodecChainedPacket.SAVEPOINT, s -> { s.writeByte(ForOp); s.writeString(ForName); }, null, ForDiagList);

	}

	/** The update counts; when a statement fails, the counts of those before it go with the error. */
	public int[] executeBatch(UnSyncVector ForSqlList, DiagnosticList ForDiagList) throws BatchUpdateException {

		// A one-element holder so the reply lambda can assign it. It stays empty when no reply
		// body arrives.
		int[][] counts={new int[0]};

		try {

			send(CodecChainedPacket.BATCH, s -> {
				s.writeInt(ForSqlList.size());
				for(Object sql : ForSqlList) s.writeString((String)sql);
			}, s -> {
				counts[0]=new int[s.readInt()];
				for(int i=0; i < counts[0].length; i++) counts[0][i]=s.readInt();
			}, ForDiagList);

		} catch (SQLException e) {

			// Chain reads every reply body before it throws, so counts holds the k counts of the
			// statements before the failing one.
			throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), counts[0], e);

		}

		return counts[0];

	}

	/**
	 * Every LOB request starts with the op byte and the locator, then adds the op-specific fields
	 * from ForRequest.
	 */
	private void lob(int ForOp, SspLob ForLob, Body ForRequest, Body ForReply, DiagnosticList ForDiagList) throws SQLException {

		send(CodecChainedPacket.LOB, s -> {
			s.writeByte(ForOp);
			s.writeLong(ForLob.locator);
			if(ForRequest!=null) ForRequest.run(s);
		}, ForReply, ForDiagList);

	}

	public void getLobLength(SspLob ForLob, DiagnosticList ForDiagList) throws SQLException {

		// The length is stored on the lob itself, not returned.
		lob(1, ForLob, null, s -> ForLob.length=s.readLong(), ForDiagList);

	}

	/** Reads up to ForLength bytes at ForPos (1-based) into the buffer; the count read. */
	public int getLobData(SspLob ForLob, byte[] ForBuffer, int ForOffset, long ForPos, int ForLength, DiagnosticList ForDiagList) throws SQLException {

		byte[][] data={null};

		// The server may return fewer than ForLength bytes; the returned count says how many.
		lob(2, ForLob, s -> { s.writeLong(ForPos); s.writeInt(ForLength); }, s -> data[0]=s.readBytes(), ForDiagList);

		// ForBuffer needs room from ForOffset for every byte returned, or arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(data[0], 0, ForBuffer, ForOffset, data[0].length);

		return data[0].length;

	}

	public int setLobData(SspLob ForLob, byte[] ForBuffer, int ForOffset, long ForPos, int ForLength, DiagnosticList ForDiagList) throws SQLException {

		int[] written={0};

		// Sends ForLength bytes starting at ForOffset. The reply is the count the server wrote.
		lob(3, ForLob, s -> { s.writeLong(ForPos); s.writeBytes(ForBuffer, ForOffset, ForLength); }, s -> written[0]=s.readInt(), ForDiagList);

		return written[0];

	}

	public void lobTruncate(SspLob ForLob, long ForLength, DiagnosticList ForDiagList) throws SQLException {

		lob(4, ForLob, s -> s.writeLong(ForLength), null, ForDiagList);
		// The cached length is updated only after the request succeeded, because lob throws on an
		// error.
		ForLob.length=ForLength;

	}

	public long getLobPosition(SspLob ForLob, byte[] ForPattern, long ForStart, DiagnosticList ForDiagList) throws SQLException {

		long[] pos={0};

		// The pattern comes before the start position, unlike read and write, which send the
		// position first.
		lob(5, ForLob, s -> { s.writeBytes(ForPattern); s.writeLong(ForStart); }, s -> pos[0]=s.readLong(), ForDiagList);

		return pos[0];

	}

	/** An XA request; its return code, and the xids of a recover. */
	private int xa(int ForOp, SlXid ForXid, int ForFlags, SlXid[][] ForRecovered, DiagnosticList ForDiagList) throws SQLException {

		int[] rc={0};

		send(CodecChainedPacket.XA, s -> {
			s.writeByte(ForOp);
			// Without an xid (open, close, recover), format id -1 is sent, followed by null gtrid
			// and bqual.
			s.writeInt(ForXid==null ? -1 : ForXid.formatId);
			s.writeBytes(ForXid==null ? null : ForXid.gtrid);
			s.writeBytes(ForXid==null ? null : ForXid.bqual);
			s.writeInt(ForFlags);
		}, s -> {
			rc[0]=s.readInt();
			// Every XA reply carries an xid list. It is kept only when ForRecovered is given.
			SlXid[] xids=new SlXid[s.readInt()];
			for(int i=0; i < xids.length; i++) xids[i]=new SlXid(s.readInt(), s.readBytes(), s.readBytes());
			if(ForRecovered!=null) ForRecovered[0]=xids;
		}, ForDiagList);

		return rc[0];

	}

	/** A failed XA request: the server's error code is the XA error code. */
	private int xa(int ForOp, SlXid ForXid, int ForFlags, SlXid[][] ForRecovered) throws SlXaException {

		try {

			// Uses a fresh diagnostic list, so XA warnings are discarded.
			return xa(ForOp, ForXid, ForFlags, ForRecovered, new DiagnosticList());

		} catch (SQLException e) {

			// The server's error code becomes the XA error code, with the SQLException as its
			// cause.
			SlXaException xae=new SlXaException(e.getErrorCode());
			xae.initCause(e);
			throw xae;

		}

	}

	public void xa_open(DiagnosticList ForDiagList) throws SQLException { xa(1, null, 0, null, ForDiagList); }
	public void xa_close(DiagnosticList ForDiagList) throws SQLException { xa(2, null, 0, null, ForDiagList); }
	public void xa_start(SlXid ForXid, int ForFlags) throws SlXaException { xa(3, ForXid, ForFlags, null); }
	public void xa_end(SlXid ForXid, int ForFlags) throws SlXaException { xa(4, ForXid, ForFlags, null); }
	/**
	 * Returns the server's return code for the prepare.
	 */
	public int xa_prepare(SlXid ForXid) throws SlXaException { return xa(5, ForXid, 0, null); }
	/**
	 * The one-phase choice travels in the flags field as 1 or 0.
	 */
	public void xa_commit(SlXid ForXid, boolean ForOnePhase) throws SlXaException { xa(6, ForXid, ForOnePhase ? 1 : 0, null); }
	public void xa_rollback(SlXid ForXid) throws SlXaException { xa(7, ForXid, 0, null); }
	public void xa_forget(SlXid ForXid) throws SlXaException { xa(8, ForXid, 0, null); }

	public SlXid[] xa_recover(int ForFlags) throws SlXaException {

		// Replaced by the list from the reply, so the result is empty only when the server sends
		// no xids.
		SlXid[][] xids={new SlXid[0]};

		xa(9, null, ForFlags, xids);

		return xids[0];

	}

}
