package macromedia.sequelink.ssp;

import javax.transaction.xa.Xid;

/** An XA transaction id: format id, global transaction id, branch qualifier. */
public class SlXid implements Xid {

	public final int formatId;
	public final byte[] gtrid;
	public final byte[] bqual;

	public SlXid(int ForFormatId, byte[] ForGtrid, byte[] ForBqual) {

		formatId=ForFormatId;
		// The arrays are kept as passed, and the getters return these same arrays uncopied.
		gtrid=ForGtrid;
		bqual=ForBqual;

	}

	public int getFormatId() { return formatId; }

	public byte[] getGlobalTransactionId() { return gtrid; }

	public byte[] getBranchQualifier() { return bqual; }

}
