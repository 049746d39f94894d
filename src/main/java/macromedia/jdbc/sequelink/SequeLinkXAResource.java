/*
 * Adapts the XAResource calls to one connection's ConnectionContext. Each call that takes an Xid
 * copies it into an SlXid and forwards it, with any flags, to the matching xa_ method. Whatever
 * the context returns or throws passes back unchanged.
 */
package macromedia.jdbc.sequelink;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import macromedia.sequelink.ctxt.conn.ConnectionContext;
import macromedia.sequelink.ssp.DiagnosticList;
import macromedia.sequelink.ssp.SlXid;

/** The XA calls of a connection, as its ConnectionContext sends them; failures are its SlXaExceptions. */
final class SequeLinkXAResource implements XAResource {

    private final ConnectionContext conCtxt;

    SequeLinkXAResource(ConnectionContext conCtxt) {
        this.conCtxt = conCtxt;
    }

    /**
     * Copies the three parts of any Xid implementation (format id, global transaction id and
     * branch qualifier) into the SlXid type that the context takes.
     */
    private static SlXid slXid(Xid xid) {
        return new SlXid(xid.getFormatId(), xid.getGlobalTransactionId(), xid.getBranchQualifier());
    }

    @Override
    public void start(Xid xid, int flags) throws XAException {
        conCtxt.xa_start(slXid(xid), flags);
    }

    @Override
    public void end(Xid xid, int flags) throws XAException {
        conCtxt.xa_end(slXid(xid), flags);
    }

    @Override
    public int prepare(Xid xid) throws XAException {
        return conCtxt.xa_prepare(slXid(xid));
    }

    @Override
    public void commit(Xid xid, boolean onePhase) throws XAException {
        conCtxt.xa_commit(slXid(xid), onePhase);
    }

    @Override
    public void rollback(Xid xid) throws XAException {
        conCtxt.xa_rollback(slXid(xid));
    }

    @Override
    public void forget(Xid xid) throws XAException {
        conCtxt.xa_forget(slXid(xid));
    }

    @Override
    public Xid[] recover(int flag) throws XAException {
        // The context's array is returned as is, so the transaction manager receives whatever Xid
        // objects it builds.
        return conCtxt.xa_recover(flag);
    }

    @Override
    public int getTransactionTimeout() throws XAException {
        // A new DiagnosticList is made for each call, so no diagnostics carry over between calls.
        return conCtxt.getXaTransactionTimeout(new DiagnosticList());
    }

    /** The timeout is the server's (setting 2035), which the connection only reads. */
    @Override
    public boolean setTransactionTimeout(int seconds) {
        // Under the XAResource contract, false tells the transaction manager that the timeout was
        // not set.
        return false;
    }

    /** Branches of one connection's server session. */
    @Override
    public boolean isSameRM(XAResource other) {
        // Only another resource of this class that holds the very same context counts as the same
        // resource manager; any other XAResource gives false.
        return other instanceof SequeLinkXAResource && ((SequeLinkXAResource) other).conCtxt == conCtxt;
    }
}
