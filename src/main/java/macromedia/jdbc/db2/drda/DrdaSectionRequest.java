/*
 * Sends commit and rollback requests to the server and handles the replies that belong to them.
 * sendEndUnitOfWork writes one of two fixed byte frames, clears the session tracker, flushes the
 * writer and reads one socket segment. On any failure it resets the writer position before
 * rethrowing as an SQLException. sendSyncCommit and sendSyncRollback only build a frame in the
 * writer. handleReply takes the status reply and one other code itself and passes the rest to the
 * superclass.
 */
package macromedia.jdbc.db2.drda;

import java.sql.SQLException;

import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.jdbc.db2base.ReplyListener;

/**
 * Writes fixed section requests and simple control requests.
 */

public class DrdaSectionRequest extends DrdaReplyProcessor {

    private static String footprint = "$Revision: #1 $";

    public DrdaSectionRequest(DB2ImplConnection baseConnection,
                              DrdaConnection session,
                              DrdaReader stream,
                              DrdaOutputBuffer writer) {

        super(baseConnection, session, stream, writer);
    }

    /**
     * Transmit a section request to the server and read the reply.
     *
     * @param request 1 selects the commit (RDBCMM), anything else the rollback (RDBRLLBCK).
     * @throws SQLException
     */
    public void sendEndUnitOfWork(int request)
            throws SQLException {

        try {

            activate();

            if (request == 1)
            {
                // Selector 1 picks the commit bytes; any other value picks the rollback bytes,
                // which differs only in its last byte.
                writer.writeBytes(DrdaSectionRequest.commitBytes);
            }
            else
            {
                writer.writeBytes(rollbackBytes);
            }


            super.session.tracker.clear();
            writer.flush();

            // Only one socket segment is read here; the replies inside it are not processed by
            // this method.
            stream.readSocketSegment();
            return;

        }
        catch (Exception e) {

            try {
                // Resetting drops the partly written request so it is not sent by the next flush;
                // a failure of the reset itself is ignored so the original error is the one
                // reported.
                writer.resetPosition();
            }
            catch (UtilException e2) {
            }
            // Util errors are converted through the session's error factory; anything else is
            // rethrown as an SQLException.
            if (e instanceof UtilException) throw super.session.errorFactory.createException(e);
            else throw (SQLException) e;
        }
    }

    /**
     * Write the SYNCCTL commit request.
     *
     */
    public void sendSyncCommit()
            throws SQLException {

        try {
            // finishSegment fills in the length reserved at pos, and writeBlockLength then
            // completes the block begun here, so both must run after every parameter is written.
            int headerLevel = writer.beginPacket(
                    (short) 1,
                    (short) 0,
                    1);

            int pos = writer.reserveAndWriteShort((short) 4181);
            writer.writeShort(5);
            writer.writeShort(4487);
            // Byte 3 selects the commit; sendSyncRollback writes the same frame with byte 4.
            writer.writeByte(3);

            writer.writeShort(8);
            writer.writeShort(6145);
            writer.writeInt(-1);

            writer.writeShort(8);
            writer.writeShort(6403);
            writer.writeInt(0x10000000);

            writer.finishSegment(pos);
            writer.writeBlockLength(headerLevel);
            // Nothing is flushed or read here; the frame stays in the writer until a later flush
            // sends it.
            return;
        }
        catch (UtilException e) {
            throw super.session.errorFactory.createException(e);
        }
    }

    /**
     * Write the SYNCCTL rollback request.
     */
    public void sendSyncRollback()
            throws SQLException {

        try {
            int headerLevel = writer.beginPacket(
                    (short) 1,
                    (short) 0,
                    1);

            int pos = writer.reserveAndWriteShort((short) 4181);
            writer.writeShort(5);
            writer.writeShort(4487);
            writer.writeByte(4);

            writer.writeShort(8);
            writer.writeShort(6145);
            writer.writeInt(-1);

            writer.writeShort(8);
            writer.writeShort(6403);
            writer.writeInt(0x10000000);

            writer.finishSegment(pos);
            // As with the commit, this frame is only buffered and is not sent by this method.
            writer.writeBlockLength(headerLevel);
            return;
        }
        catch (UtilException e) {
            throw super.session.errorFactory.createException(e);
        }
    }

    /**
     * Handle the replies known to this request and pass all others on.
     *
     */
    @Override
    public boolean handleReply(int replySize, int replyCode, ReplyListener replyHandler)
            throws SQLException {

        try {
            switch (replyCode) {

                case 8469:
                    // The single status byte of this reply is handed to the connection, and true
                    // is returned so reading continues.
                    connection.setStatus(stream.readByte());
                    break;

                case 8716:
                    // This reply is accepted with no action here.
                    break;

                default:
                    // Unknown codes go to the superclass, whose result decides whether reading
                    // continues.
                    return super.handleReply(replySize, replyCode, replyHandler);
            }

            return true;
        }
        catch (UtilException e) {
            throw super.session.errorFactory.createException(e);
        }
    }

    /**
     * Complete ten-byte request frames that sendEndUnitOfWork writes unchanged.
     */
    private static final byte[] commitBytes =
            {0, 10,
                    (byte) 0xD0, 1,
                    0, 1, 0, 4, 32, 14};

    private static final byte[] rollbackBytes =
            {0, 10,
                    (byte) 0xD0, 1,
                    0, 1, 0, 4, 32, 15};
}
