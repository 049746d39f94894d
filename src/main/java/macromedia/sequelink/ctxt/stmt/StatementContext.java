package macromedia.sequelink.ctxt.stmt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import macromedia.jdbc.sequelink.columns.SequeLinkColumn;
import macromedia.jdbc.sequelink.columns.SequeLinkColumns;
import macromedia.jdbc.sequelink.parameters.SequeLinkParameter;
import macromedia.sequelink.ctxt.Context;
import macromedia.sequelink.ctxt.conn.ConnectionContext;
import macromedia.sequelink.describe.VariableDescriptor;
import macromedia.sequelink.ssp.Chain;
import macromedia.sequelink.ssp.CodecChainedPacket;
import macromedia.sequelink.ssp.DiagnosticList;
import macromedia.sequelink.ssp.Ssp;
import macromedia.sequelink.ssp.SspFactory;
import macromedia.sequelink.util.UnSyncVector;

/**
 * One statement on the server (context type 3). Its reference is chosen by the client, so the server
 * creates it on first use. Requests and their bodies (replies after the arrow):
 * PREPARE {string sql, byte has params}; EXEC_DIRECT {string sql, int rtype, values};
 * PREP_EXEC {string sql, int rtype, byte has params, values}; EXECUTE {int rtype, values};
 * EXEC_RSN {int rsn, values} -> each a result {int type (0 no result set, 1 result set, 2 end),
 * int row count (-1 none), outs}; NEXT_RESULT -> result; EXEC_BATCH {int n, n x values} ->
 * {int k, k counts} (k < n with the error of set k+1); DESCRIBE_COLS / DESCRIBE_PARAMS -> {int n
 * (-1 none), n x one value per item of the session's template}; DEFINE {byte 1 columns / 2
 * parameters, int n, n x {int voc, int type, int length or scale, int mode}}; FREE {byte kind};
 * FETCH {int rows wanted} -> {int rows, byte more, rows x one datum per defined column, outs};
 * GET_LONG {int voc, long offset, int length} -> value (bytes or string, null for NULL) of the
 * current row; PUT_LONG {int voc, int type, byte first, bytes} (the chunks of one long parameter
 * value, one value per parameter set); TIMEOUT {int seconds}; CLOSE; CANCEL {int session} sent on
 * a connection of its own. Values are {int n, n x {int voc, datum}}, outs {byte 1 + one datum per
 * output parameter, or byte 0}; a datum is a byte 0 for NULL, or 1 and the value as its type
 * writes it.
 */
public class StatementContext extends Context {

	/**
	 * Shared by every statement in the JVM, so each one gets its own reference, starting at 1.
	 * After Integer.MAX_VALUE, incrementAndGet wraps to negative values.
	 */
	private static final AtomicInteger references=new AtomicInteger();

	private final ConnectionContext conCtxt;
	private int resultType;
	private int rowCount;
	private int fetchFlag;
	/**
	 * Null means not described yet, or the server answered a count below 0.
	 */
	private VariableDescriptor[][] describeParam;
	// a prefetched block, waiting for postFetch
	private SequeLinkColumns pendingColumns;
	/**
	 * Column-major: one list per defined column, with one entry per row.
	 */
	private List<List<Object>> pendingRows;
	private int pendingCount;
	private int pendingFlag;

	public StatementContext(ConnectionContext ForConCtxt) {

		conCtxt=ForConCtxt;
		type=3;
		// The client picks the reference here. The server creates the statement when the first
		// request using this reference arrives.
		reference=references.incrementAndGet();
		ssp=conCtxt.getSsp();
		chain=ssp.getChain();

	}

	public int getResultType() { return resultType; }

	public int getRowCount() { return rowCount; }

	public int getFetchFlag() { return fetchFlag; }

	/**
	 * Prepares the SQL. When the session describes parameters immediately, their description is
	 * asked in the same message; when it defers them, only on demand.
	 */
	public void associate(String ForSql, boolean ForHasParams, DiagnosticList ForDiagList) throws SQLException {

		// Cleared so that getDescribeParam asks again for the new SQL.
		describeParam=null;
		chain.add(packet(CodecChainedPacket.PREPARE, s -> { s.writeString(ForSql); s.writeByte(ForHasParams ? 1 : 0); }, null));
		// Chained behind PREPARE in the same message, so the describe reply is read after the
		// prepare reply. This happens only with parameters, server support and no deferral.
		if(ForHasParams && supportsDescribeParam() && !conCtxt.deferDescribeParam())
			chain.add(packet(CodecChainedPacket.DESCRIBE_PARAMS, null, s -> describeParam=readDescribe(s, conCtxt.getParamDescribe())));
		chain.send(ForDiagList);

	}

	public void execDirect(String ForSql, int ForResultType, UnSyncVector ForIn, UnSyncVector ForOut, DiagnosticList ForDiagList) throws SQLException {

		describeParam=null;
		execute(CodecChainedPacket.EXEC_DIRECT, s -> { s.writeString(ForSql); s.writeInt(ForResultType); }, ForIn, ForOut, ForDiagList);

	}

	public void prepareAndExecute(String ForSql, int ForResultType, boolean ForHasParams, UnSyncVector ForIn, UnSyncVector ForOut, DiagnosticList ForDiagList) throws SQLException {

		describeParam=null;
		execute(CodecChainedPacket.PREP_EXEC, s -> { s.writeString(ForSql); s.writeInt(ForResultType); s.writeByte(ForHasParams ? 1 : 0); }, ForIn, ForOut, ForDiagList);

	}

	public void execute(int ForResultType, UnSyncVector ForIn, UnSyncVector ForOut, DiagnosticList ForDiagList) throws SQLException {

		execute(CodecChainedPacket.EXECUTE, s -> s.writeInt(ForResultType), ForIn, ForOut, ForDiagList);

	}

	/** A catalog request; 999 is answered on the client: a result set without rows. */
	public void execRsn(int ForRsn, UnSyncVector ForIn, UnSyncVector ForOut, DiagnosticList ForDiagList) throws SQLException {

		// Never sent to the server. Result type 1 with row count -1 is set locally.
		if(ForRsn==999) {
			resultType=1;
			rowCount=-1;
			return;
		}

		execute(CodecChainedPacket.EXEC_RSN, s -> s.writeInt(ForRsn), ForIn, ForOut, ForDiagList);

	}

	public void nextResult(UnSyncVector ForOut, DiagnosticList ForDiagList) throws SQLException {

		send(CodecChainedPacket.NEXT_RESULT, null, s -> readResult(s, ForOut), ForDiagList);

	}

	private void execute(int ForOp, Body ForHead, UnSyncVector ForIn, UnSyncVector ForOut, DiagnosticList ForDiagList) throws SQLException {

		// The head fields come first, then the values of parameter set 0.
		send(ForOp, s -> { ForHead.run(s); writeValues(s, ForIn, 0); }, s -> readResult(s, ForOut), ForDiagList);
		// Reached only when send succeeds, so after an error the bound values are kept.
		clearValues(ForIn);

	}

	private void readResult(Ssp ForSsp, UnSyncVector ForOut) throws IOException {

		// Read in this order: result type, row count, output parameters.
		resultType=ForSsp.readInt();
		rowCount=ForSsp.readInt();
		readOuts(ForSsp, ForOut);

	}

	private static void writeValues(Ssp ForSsp, UnSyncVector ForIn, int ForSet) throws IOException {

		ForSsp.writeInt(ForIn.size());
		for(Object o : ForIn) {
			SequeLinkParameter p=(SequeLinkParameter)o;
			ForSsp.writeInt(p.voc);
			p.writeData(ForSsp, ForSet);
		}

	}

	private static void clearValues(UnSyncVector ForIn) { for(Object o : ForIn) ((SequeLinkParameter)o).clearData(); }

	private static void readOuts(Ssp ForSsp, UnSyncVector ForOut) throws IOException {

		// On byte 1, one datum follows per entry of ForOut, in its order, so ForOut must match the
		// server's output parameters.
		if(ForSsp.readByte()==1)
			for(Object o : ForOut) ((SequeLinkParameter)o).readData(ForSsp);

	}

	/** Runs the prepared statement once per parameter set; the update counts, or those before a failing set with its error. */
	public int[] executeBatch(int ForSets, UnSyncVector ForIn, DiagnosticList ForDiagList) throws BatchUpdateException {

		int[][] counts={new int[0]};

		try {

			send(CodecChainedPacket.EXEC_BATCH, s -> {
				s.writeInt(ForSets);
				// Each set i writes the same parameters with their data for that set.
				for(int i=0; i < ForSets; i++) writeValues(s, ForIn, i);
			}, s -> {
				counts[0]=new int[s.readInt()];
				for(int i=0; i < counts[0].length; i++) counts[0][i]=s.readInt();
			}, ForDiagList);

		} catch (SQLException e) {

			throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), counts[0], e);

		} finally {

			// Values are cleared whether the batch succeeds or fails.
			clearValues(ForIn);

		}

		return counts[0];

	}

	public VariableDescriptor[][] getDescribeCursor(DiagnosticList ForDiagList) throws SQLException {

		VariableDescriptor[][][] describe={null};

		send(CodecChainedPacket.DESCRIBE_COLS, null, s -> describe[0]=readDescribe(s, conCtxt.getCursorDescribe()), ForDiagList);

		return describe[0];

	}

	/** The parameter description, asked for now if the server deferred it. */
	public VariableDescriptor[][] getDescribeParam(DiagnosticList ForDiagList) throws SQLException {

		// Cached after the first non-null answer. A null answer makes the next call ask again.
		if(describeParam==null)
			send(CodecChainedPacket.DESCRIBE_PARAMS, null, s -> describeParam=readDescribe(s, conCtxt.getParamDescribe()), ForDiagList);

		return describeParam;

	}

	/** Whether the parameter description is at hand (given with the prepare). */
	public boolean hasDescribeParam() { return describeParam!=null; }

	public boolean supportsDescribeParam() { return conCtxt.supportsDescribeParam(); }

	private static VariableDescriptor[][] readDescribe(Ssp ForSsp, VariableDescriptor[] ForTemplate) throws IOException {

		int n=ForSsp.readInt();

		// A count below 0 means no description and returns null. A count of 0 returns an empty
		// array.
		if(n<0) return null;

		// Each row holds one value per template item, in template order. With 3 template ids and
		// n=2, six values are read.
		VariableDescriptor[][] describe=new VariableDescriptor[n][ForTemplate.length];

		for(int i=0; i < n; i++)
			for(int j=0; j < ForTemplate.length; j++) describe[i][j]=new VariableDescriptor(ForTemplate[j].id, ForSsp.readValue());

		return describe;

	}

	/** Defines columns (SequeLinkColumn) or parameters (SequeLinkParameter) on the server. */
	public void extendedDefine(UnSyncVector ForVariables, DiagnosticList ForDiagList) throws SQLException {

		send(CodecChainedPacket.DEFINE, s -> {
			// The kind is taken from the first element only, so the list needs a first element and
			// must not mix columns and parameters.
			s.writeByte(ForVariables.elementAt(0) instanceof SequeLinkColumn ? 1 : 2);
			s.writeInt(ForVariables.size());
			for(Object o : ForVariables) {
				if(o instanceof SequeLinkColumn) {
					SequeLinkColumn c=(SequeLinkColumn)o;
					s.writeInt(c.voc);
					s.writeInt(c.type);
					s.writeInt(c.getLength());
					// Columns send their length in the third field and mode 0 in the fourth.
					// Parameters send scale and mode.
					s.writeInt(0);
				} else {
					SequeLinkParameter p=(SequeLinkParameter)o;
					s.writeInt(p.voc);
					s.writeInt(p.type);
					s.writeInt(p.scale);
					s.writeInt(p.mode);
				}
			}
		}, null, ForDiagList);

	}

	/** Drops the definitions of the columns (1) or the parameters (2). */
	public void freeVariables(int ForKind, DiagnosticList ForDiagList) throws SQLException {

		send(CodecChainedPacket.FREE, s -> s.writeByte(ForKind), null, ForDiagList);

	}

	/** Fetches up to ForRows rows into the columns' buffers. */
	public void fetch(int ForRows, SequeLinkColumns ForColumns, UnSyncVector ForOut, DiagnosticList ForDiagList) throws SQLException {

		List<List<Object>> rows=fetchRows(ForRows, ForColumns, ForOut, ForDiagList);

		ForColumns.setData(rows);

	}

	/** Fetches the next block now and keeps it until postFetch hands it to the columns. */
	public void preFetch(int ForRows, SequeLinkColumns ForColumns, UnSyncVector ForOut, DiagnosticList ForDiagList) throws SQLException {

		// fetchRows overwrites rowCount and fetchFlag. They are saved here and restored so the
		// current block's values stay visible until postFetch.
		int count=rowCount, flag=fetchFlag;

		pendingRows=fetchRows(ForRows, ForColumns, ForOut, ForDiagList);
		pendingColumns=ForColumns;
		pendingCount=rowCount;
		pendingFlag=fetchFlag;
		rowCount=count;
		fetchFlag=flag;

	}

	public void postFetch(DiagnosticList ForDiagList) {

		// Must follow a successful preFetch, since pendingColumns is null otherwise.
		pendingColumns.setData(pendingRows);
		rowCount=pendingCount;
		fetchFlag=pendingFlag;
		discardFetch(ForDiagList);

	}

	public void discardFetch(DiagnosticList ForDiagList) {

		pendingColumns=null;
		pendingRows=null;

	}

	private List<List<Object>> fetchRows(int ForRows, SequeLinkColumns ForColumns, UnSyncVector ForOut, DiagnosticList ForDiagList) throws SQLException {

		// Read before sending. The reply's data follows this column order.
		UnSyncVector defined=ForColumns.getNormalColumns();
		List<List<Object>> rows=new ArrayList<>();

		send(CodecChainedPacket.FETCH, s -> s.writeInt(ForRows), s -> {
			rowCount=s.readInt();
			fetchFlag=s.readByte();
			// One list per column, even when rowCount is 0.
			for(Object o : defined) rows.add(new ArrayList<>());
			// Data arrives row by row on the wire. Row r, column c is stored at
			// rows.get(c).get(r).
			for(int r=0; r < rowCount; r++)
				for(int c=0; c < defined.size(); c++) rows.get(c).add(((SequeLinkColumn)defined.elementAt(c)).readData(s));
			readOuts(s, ForOut);
		}, ForDiagList);

		return rows;

	}

	/**
	 * The value of a long column of the current row, read in chunks of the connection's long column
	 * buffer length: a String when ForChars, else bytes; null for NULL.
	 */
	public Object getLongData(int ForVoc, boolean ForChars, DiagnosticList ForDiagList) throws SQLException {

		int length=conCtxt.getSLKStaticCursorLongColBuffLen();
		StringBuilder chars=new StringBuilder();
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		Object[] chunk={null};

		do {
			// The offset counts characters for string chunks and bytes otherwise.
			long offset=ForChars ? chars.length() : bytes.size();
			send(CodecChainedPacket.GET_LONG, s -> { s.writeInt(ForVoc); s.writeLong(offset); s.writeInt(length); }, s -> chunk[0]=s.readValue(), ForDiagList);
			if(chunk[0] instanceof String) chars.append((String)chunk[0]);
			if(chunk[0] instanceof byte[]) bytes.write((byte[])chunk[0], 0, ((byte[])chunk[0]).length);
		} while(chunk[0]!=null && chunkLength(chunk[0])==length);

		if(chunk[0]==null) return null;

		return ForChars ? chars.toString() : bytes.toByteArray();

	}

	private static int chunkLength(Object ForChunk) { return ForChunk instanceof String ? ((String)ForChunk).length() : ((byte[])ForChunk).length; }

	/** The chunk size of long data. */
	public int getLongDataLength() { return conCtxt.getSLKStaticCursorLongColBuffLen(); }

	/** One chunk of a long parameter value; ForFirst starts the value of the next parameter set, null bytes send NULL. */
	public void putLongData(int ForVoc, int ForType, boolean ForFirst, byte[] ForChunk, DiagnosticList ForDiagList) throws SQLException {

		send(CodecChainedPacket.PUT_LONG, s -> { s.writeInt(ForVoc); s.writeInt(ForType); s.writeByte(ForFirst ? 1 : 0); s.writeBytes(ForChunk); }, null, ForDiagList);

	}

	public void setQueryTimeout(int ForSeconds, DiagnosticList ForDiagList) throws SQLException {

		// Checked locally, so an unsupported timeout sends no request.
		if(!conCtxt.supportsQueryTimeout(ForDiagList)) throw new SQLFeatureNotSupportedException("The server data source has no query timeout");

		send(CodecChainedPacket.TIMEOUT, s -> s.writeInt(ForSeconds), null, ForDiagList);

	}

	/**
	 * Cancels what the statement runs: the request goes on a connection of its own, since this one
	 * waits for the reply of the running request.
	 */
	public void cancel() throws SQLException {

		if(!conCtxt.supportsCancel()) throw new SQLFeatureNotSupportedException("The server does not cancel");

		// Serializes cancels on this connection, so at most one extra cancel connection is open at
		// a time.
		synchronized(conCtxt.getCancelMutex()) {

			// A separate connection, closed in the finally block even when the send fails.
			Ssp cancelSsp=SspFactory.GetSsp(conCtxt.getCtxtAttributes());

			try {

				Chain cancelChain=cancelSsp.getChain();
				// Addressed to this statement's reference but carries the session reference in its
				// body.
				cancelChain.add(packet(CodecChainedPacket.CANCEL, s -> s.writeInt(conCtxt.getSesRef()), null));
				cancelChain.send(new DiagnosticList());

			} finally {

				cancelSsp.close();

			}

		}

	}

	public void deactivate(DiagnosticList ForDiagList) throws SQLException {

		send(CodecChainedPacket.CLOSE, null, null, ForDiagList);

	}

}
