package macromedia.sequelink.ssp;

/** An XA transaction id: format id, global transaction id, branch qualifier. */
public class SlXid {

	public final int formatId;
	public final byte[] gtrid;
	public final byte[] bqual;

	public SlXid(int ForFormatId, byte[] ForGtrid, byte[] ForBqual) {

		formatId=ForFormatId;
		gtrid=ForGtrid;
		bqual=ForBqual;

	}

}
