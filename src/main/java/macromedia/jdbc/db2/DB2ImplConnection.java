package macromedia.jdbc.db2;

import java.sql.SQLException;
import java.util.Properties;

import macromedia.jdbc.base.ImplConnection;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2.drda.DrdaOutputBuffer;
import macromedia.jdbc.db2.drda.DrdaSectionRequest;
import macromedia.jdbc.db2base.DB2ConnectionBase;

/**
 * A DB2 connection over one DRDA session. Reads host, port, DatabaseName, user and password. The
 * host-only options the DRDA files test (XA, sync-control framing) stay off.
 */
public class DB2ImplConnection extends DB2ConnectionBase implements ImplConnection {

    /** UOWDSP: the server committed, or rolled back, the unit of work. */
    public static final byte COMMITTED = 1;
    public static final byte ROLLED_BACK = 2;

    public final String databaseName;
    public final DrdaConnection drdaConnection;
    public final DrdaOutputBuffer outputBuffer;
    public final Settings settings = new Settings();
    public boolean autoCommit = true;
    public boolean inTransaction;
    public boolean keepCursors;
    public boolean xaEnabled;
    /** The last unit-of-work disposition the server reported (UOWDSP). */
    public byte status;

    public DB2ImplConnection(Properties properties) throws SQLException {
        databaseName = properties.getProperty("DatabaseName");
        if (databaseName == null || databaseName.isEmpty()) {
            throw exceptions.create(7021, "08001");
        }
        String port = properties.getProperty("port");
        drdaConnection = new DrdaConnection(this);
        drdaConnection.open(properties.getProperty("host"), port == null || port.isEmpty() ? 50000 : Integer.parseInt(port),
                properties.getProperty("user"), properties.getProperty("password"), databaseName);
        outputBuffer = drdaConnection.writer;
    }

    /** 1 when cursors stay in the protocol's first mode (held past their last row). */
    public int getProtocolMode() {
        return keepCursors ? 1 : 0;
    }

    public void setStatus(byte disposition) {
        status = disposition;
        inTransaction = false;
    }

    /** A commit chained behind a request ended the transaction. */
    public void committed() {
        inTransaction = false;
    }

    @Override
    public void setAutoCommit(boolean on) throws SQLException {
        if (on && !autoCommit) {
            commit();
        }
        autoCommit = on;
    }

    @Override
    public void commit() throws SQLException {
        endUnitOfWork(1);
        commitCount++;
    }

    @Override
    public void rollback() throws SQLException {
        endUnitOfWork(2);
    }

    /** RDBCMM (1) or RDBRLLBCK; the reply is ENDUOWRM with UOWDSP, then an SQLCARD. */
    private void endUnitOfWork(int request) throws SQLException {
        DrdaSectionRequest section = new DrdaSectionRequest(this, drdaConnection, drdaConnection.reader, outputBuffer);
        section.sendSection(request);
        section.processReplies(readOptions);
    }

    @Override
    public void close() throws SQLException {
        flushCheckRequired = true;
        drdaConnection.close();
    }

    /** Options of the session that only host servers offer. */
    public static final class Settings {
        /** Frame requests in SYNCCTL (XA); off. */
        public boolean syncControl;
    }
}
