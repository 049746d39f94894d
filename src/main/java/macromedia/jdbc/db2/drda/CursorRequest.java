/*
 * Writes three kinds of request packet into the session's DrdaOutputBuffer and handles some of the
 * reply code points that come back. writeBeginBind sends the database name, section definition,
 * optional SQL text and a run of option items. writeBindStatement sends a statement header, the
 * SQL text and, when a parameter set is given, a descriptor packet. writeEndBind sends the
 * maxSection value. All three reuse the DrdaQueryOptions built in the constructor, so a package id
 * from setPackageId and a section number acquired in writeBindStatement carry over to later
 * packets.
 */
package macromedia.jdbc.db2.drda;

import java.sql.SQLException;

import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.jdbc.db2base.BaseParameter;
import macromedia.jdbc.db2base.BaseParameterSet;
import macromedia.jdbc.db2base.ReplyListener;

public final class CursorRequest extends DrdaReplyProcessor
{

    private static String footprint = "$Revision: #1 $";

	protected String packageId = null;
	/**
	 * Set by each writeBindStatement call and read by writeParameterDescriptors, so it must be
	 * assigned before descriptors are written.
	 */
	public BaseParameterSet parameters;
	protected String isolationLevel;
	protected String packageName;
	protected String extraText;
	protected String collectionId;
	protected String sqlText;
	protected boolean replace;
	protected DrdaQueryOptions section;

	public CursorRequest(DB2ImplConnection conn,
						 DrdaConnection session,
						 DrdaReader reader,
						 DrdaOutputBuffer writer,
						 String schema,
						 String collectionId,
						 String isolationLevel,
						 String packageName,
						 String extraText,
						 String sqlText,
						 boolean replace)
	{
		super(conn, session, reader, writer);
		this.collectionId = collectionId;
		this.isolationLevel = isolationLevel;
		this.packageName = packageName;
        this.extraText = extraText;
        this.sqlText = sqlText;
		this.replace = replace;
		// this.packageId is still null here, so the section's package id stays null until
		// setPackageId is called.
		section = new DrdaQueryOptions(conn.databaseName, this.collectionId, this.packageId, 0, null);
	}

	/**
	 * Updates the section as well as the field, because the section keeps its own copy of the
	 * package id given at construction.
	 */
	public final void setPackageId(String packageId)
	{
		this.packageId = packageId;
		section.setPackageId(packageId);
	}

	public final void setReplace(boolean replace)
	{
		this.replace = replace;
	}

	public final void setIsolationLevel(String isolationLevel)
	{
		this.isolationLevel = isolationLevel;
	}

	/**
	 * Opens a packet (type 1, flags 0, correlation 1) holding one segment under code point 0x2002.
	 * If isolationLevel is not accepted, UtilException 7072 is thrown before the segment is
	 * finished, and the partly written packet stays in the buffer.
	 */
	public final void writeBeginBind()  throws UtilException
	{
		int codePoint;
		boolean forFetchOnly = false;

		int base = writer.beginPacket((short) 1, (short) 0, 1);
		int sectionLenIndex = writer.reserveAndWriteShort((short) 0x2002);

		// 0x16 is 22 bytes: a 2-byte length, a 2-byte code point and the 18-byte database name
		// padded with 0x40.
		writer.writeShort(0x16);
		writer.writeShort(0x2110);
		writer.writePaddedString(super.connection.databaseName, super.session.nameConverter, 18, (byte) 0x40);
		writer.writeSectionDefinition(section);

		// Statement text is sent only when the manager level is at least 6 and the server type is
		// 3; the replace segment repeats the same SQL text.
		if (super.session.managerLevel >= 6) {
			if (super.session.serverType == 3) {
				int extensionOffset =
					writer.reserveAndWriteShort((short) 0x1144);
				writer.writeString(sqlText);
				writer.finishSegment(extensionOffset);
				if (replace)	{
					extensionOffset = writer.reserveAndWriteShort((short) 0x212D);
					writer.writeString(sqlText);
					writer.finishSegment(extensionOffset);
				}
			}
		}
		
		// Each fixed option below is a 6-byte item: a 2-byte length, a 2-byte code point and a
		// 2-byte value.
		writer.writeShort(0x06);
		codePoint = 0x211B;
		writer.writeShort(codePoint);
		writer.writeShort(0x241C);

		writer.writeShort(0x06);
		codePoint = 0x211D;
		writer.writeShort(codePoint);
		writer.writeShort(0x2422);

		writer.writeShort(0x06);
		codePoint = 0x2130;
		writer.writeShort(codePoint);
		writer.writeShort(0x243A);

		// This option is left out when serverType is 8 or the server is restricted.
		if (super.session.serverType != 0x08 &&
			!super.session.isRestrictedServer()) {
			writer.writeShort(0x06);
			codePoint = 0x2106;
			writer.writeShort(codePoint);
			writer.writeShort(0x1F);
		}

		// Uses the same 22-byte layout as the database name. A null packageName leaves the item
		// out.
		if ( packageName != null ) {
			writer.writeShort( 0x16 );
			writer.writeShort( 0x2128 );
			writer.writePaddedString( packageName, super.session.nameConverter, 0x12, (byte) 0x40 );
		}

            writer.writeShort(6);
            writer.writeShort(0x212f);
            writer.writeShort(1);
		
		writer.writeShort(6);
		codePoint = 0x211E;
		writer.writeShort(codePoint);
		writer.writeShort(0x2425);

        // **** send the type of cursor
		int isolationOption;
		// Only U, C, R, S and N are accepted, in any case; any other value, including an empty
		// string, throws UtilException 7072 with the value as its argument. A null isolationLevel
		// throws NullPointerException here.
		if (isolationLevel.equalsIgnoreCase("U")) {
			isolationOption = 0x2441; 
		} else if (isolationLevel.equalsIgnoreCase("C")) {
				isolationOption = 0x2442;
		} else if (isolationLevel.equalsIgnoreCase("R")) {
			isolationOption = 0x2443;
		} else if (isolationLevel.equalsIgnoreCase("S")) {
			isolationOption = 0x2444;
		} else if (isolationLevel.equalsIgnoreCase("N")) {
			isolationOption = 0x2445;
		} else {
			String[] args = { isolationLevel };
			throw new UtilException( 7072, args);	
		}
		
		// Example: isolationLevel "c" matches case-insensitively and writes value 0x2442 under
		// code point 0x2124.
		writer.writeShort(6);
		codePoint = 0x2124;
		writer.writeShort(codePoint);
		writer.writeShort(isolationOption);
		
		writer.writeShort(6);
		codePoint = 0x211C;
		writer.writeShort(codePoint);
		int replaceOption;
		if (replace) { 
			replaceOption = 0x241F;	// replace allowed
		} else {
			replaceOption = 0x2420;  // replace not allowed
		}
		writer.writeShort(replaceOption);

		if (extraText != null) {
			int extraLOffset = writer.reserveAndWriteShort((short) 0x2131);
			writer.writeString(extraText);
			writer.finishSegment(extraLOffset);		
		}

		writer.writeShort(6);
		codePoint = 0x2132;
		writer.writeShort(codePoint);
		writer.writeShort(0x2417);

		writer.writeShort(6);
		codePoint = 0x2122;
		writer.writeShort(codePoint);
		writer.writeShort(0x2429);

		writer.writeShort(6);
		codePoint = 0x2123;
		writer.writeShort(codePoint);
		writer.writeShort(0x242E);
		
		if (super.session.managerLevel >= 7 && super.session.serverType != 0x03)
		{
			// Length 5: a 2-byte length, a 2-byte code point and a single byte value.
			writer.writeShort( 5 );
			codePoint = 0x2167;
			writer.writeShort( codePoint );
			int lInlineLob = 0xf3;
			writer.writeByte( lInlineLob );
		}
		
		// The outer segment is finished after its sub-segments and before the block length.
		// finishSegment may insert 4 bytes for an extended length, and both enclosing lengths must
		// count them.
		writer.finishSegment( sectionLenIndex );
		writer.writeBlockLength( base );
	}

	/**
	 * Each packet except the last is opened with flags 0x50, and the last with flags 0. Without
	 * parameters, the SQL text packet is the last one; with parameters, the descriptor packet is.
	 */
	public final void writeBindStatement(String sql,
			int numParams,
			BaseParameterSet parameters)
				throws UtilException, SQLException
	{
		this.parameters = parameters;
		
		int base = writer.beginPacket( (short) 1, (short) 0x50, 1 );
		int segmentOffset =  writer.reserveAndWriteShort( (short) 0x2004 );
		writer.writeShort( 0x16 );
		writer.writeShort( 0x2110 );
		writer.writePaddedString( super.connection.databaseName, super.session.nameConverter, 18, (byte) 0x40 );

		// The parameter count is stored before writeSection runs. writeSection also acquires a
		// section number, with no hold and no scroll, while the section still has 0.
		section.setParameterCount(numParams);
		writer.writeSection(section ,false, false);

		// 8 bytes: length, code point and numParams as a 4-byte int.
		writer.writeShort(8);
		writer.writeShort(0x2117);
		writer.writeInt(numParams);

		if (super.session.managerLevel >= 7) {
			writer.writeShort( 6 );
			writer.writeShort( 0x2126 );
			writer.writeShort( 0x2436 );
		}

		writer.finishSegment( segmentOffset );
		writer.writeBlockLength( base );
		
		// With compression on, this packet is type 4 instead of 3 and must be closed by
		// finishCompressedPacket instead of writeBlockLength.
		int executableCodePoint = 0x3;
		if (super.session.compressionEnabled) 
		{
			executableCodePoint = 0x4;
		}

		if (parameters != null) 
		{
			base = writer.beginPacket((short) executableCodePoint, (short) 0x50, 1);
		}
		else
		{
			base = writer.beginPacket((short) executableCodePoint, (short) 0, 1);
		}
		segmentOffset = writer.reserveAndWriteShort((short) 0x2414);

		// Above manager level 6, the bytes 0xFF and 0x00 come first. Both branches then write a
		// 4-byte length and the text in the session's SQL encoding.
		if (super.session.managerLevel > 0x06) {
			writer.writeByte(0xFF);
			writer.writeByte(0x0);
			writer.writeIntLengthStringAs(sql, super.session.sqlConverter);
		} else {
			writer.writeIntLengthStringAs(sql, super.session.sqlConverter);
		}

		writer.finishSegment(segmentOffset);

		if (super.session.compressionEnabled) 
		{
			writer.finishCompressedPacket(base);
		}
		else
		{
			writer.writeBlockLength(base);
		}

		if (parameters != null) 
		{
			// The descriptor packet is always type 3 and is never compressed.
			base = writer.beginPacket( (short) 0x3, (short) 0, 1 );
			segmentOffset = writer.reserveAndWriteShort( (short) 0x2419 );
			writeParameterDescriptors();
			writer.finishSegment(segmentOffset);
			writer.writeBlockLength(base);
		}
	}

	/**
	 * maxSection is written as a 2-byte value, so only its low 16 bits are sent.
	 */
	public final void writeEndBind(int maxSection)
			throws UtilException
	{
		int base = writer.beginPacket( (short) 0x1, (short) 0, 1 );
		int segmentOffset = writer.reserveAndWriteShort( (short) 0x2009 );
		writer.writeShort( 0x16 );
		writer.writeShort( 0x2110 );

		writer.writePaddedString( super.connection.databaseName, super.session.nameConverter, 0x12, (byte) 0x40 );

		writer.writeSectionDefinition(section);

		writer.writeShort( 0x06 );
		writer.writeShort(0x2127);
		writer.writeShort(maxSection);
		writer.finishSegment( segmentOffset );
		writer.writeBlockLength( base );

	}

	/**
	 * Returns true for each code point handled here. 8710 and 8713 record a pending error built
	 * from messages 7041 and 7039 rather than throwing, and 8712 and 8728 are accepted without any
	 * action. Other code points go to the base processor, and a UtilException from either path is
	 * translated into a SQLException.
	 */
	@Override
	public final boolean handleReply(int replyLength, int codePoint, ReplyListener rowset) throws SQLException
	{
		try
		{
			switch (codePoint)
			{
				case 47:
				case 53:
					// skip the rest of the reply
					stream.skipBytes(replyLength - 4);
					return true;
				
				case 8710:
					pendingError = super.session.exceptions.build(7041);
					return true;
					
				case 8712:
				case 8728:
					return true;

				case 8713:
					pendingError = super.session.exceptions.build(7039);
					return true;

				default:
					return super.handleReply(replyLength, codePoint, rowset);
			}
		}
		catch (UtilException ddrex)
		{
			throw super.session.exceptions.translate(ddrex);
		}
	}
	
	/**
	 * Big-endian layout for server types 3 and 8; every other server type gets the little-endian
	 * variant. Any SQLException while reading parameters becomes UtilException 6024, which drops
	 * the original message.
	 */
	private final void writeParameterDescriptors() throws UtilException 
 {
		try
		{
			if (super.session.serverType == 0x03 || 
				super.session.serverType == 0x08) {
				writer.writeShort(parameters.getCount());

				for (int i = 0; i < parameters.getCount(); i++)
				{
					// Parameters are fetched by 1-based index, so loop index 0 reads parameter 1.
					BaseParameter col = parameters.getParameter(i+1, 1);
					writer.writeShort(0);
					writer.writeShort(0);
					// The size field is 44 for every type except Types.OTHER, which gets 0. It is
					// 8 bytes wide at manager level 6 and above, and 4 bytes below that.
					if (super.session.managerLevel >= 6) {
						if (col.sqlType == java.sql.Types.OTHER) {
							writer.writeLong(0);
						} else {
							writer.writeLong(44);
						}
					} else {
						if (col.sqlType == java.sql.Types.OTHER) {
							writer.writeInt(0);
						} else {
							writer.writeInt(44);
						}
					}
					
					writer.writeShort(super.messages.mapSqlType(col.sqlType, false));
		
					if (col.sqlType == java.sql.Types.OTHER) {
						writer.writeShort(0);
					} else {
						writer.writeShort(super.session.defaultCcsid);
					}

					if (super.session.managerLevel >= 9)
					{
					    writer.writeLong(0);
					}
					
					// A named parameter gets a 4-byte length prefix. An unnamed one gets 2 zero
					// bytes, so descriptor sizes can differ from one parameter to the next.
					String name = col.getName(-1, super.session.exceptions);
						if (name != null) {
							writer.writeIntLengthStringAs(name, super.session.sqlConverter);
						} else {
							writer.writeShort(0);
						}
		                    writer.writeInt(0);
		                    
					if (super.session.managerLevel >= 7) {
						writer.writeByte(0xFF);
					}
				}
			} else {
				writeParameterDescriptorsBasic();
			}
		} catch (SQLException e) {
			throw new UtilException(6024);
		}
	}

	// same layout as writeParameterDescriptors, with little-endian numbers
	private final void writeParameterDescriptorsBasic() throws UtilException 
	{
		try
		{
			// count
			writer.writeShortLittleEndian(parameters.getCount());

			for (int i = 0; i < parameters.getCount(); i++)
			{
				BaseParameter col = parameters.getParameter(i+1, 1);
				writer.writeShortLittleEndian(0);
				writer.writeShortLittleEndian(0);
				if (super.session.managerLevel >= 6) {
					if (col.sqlType == java.sql.Types.OTHER) {
						writer.writeLongLittleEndian(0);
					} else {
						writer.writeLongLittleEndian(44);
					}
				} else {
					if (col.sqlType == java.sql.Types.OTHER) {
						writer.writeIntLittleEndian(0);
					} else {
						writer.writeIntLittleEndian(44);
					}
				}
				
				// The mapped type code is still written big-endian here, as are the name's 4-byte
				// length prefix and the 2 zero bytes for a missing name.
				writer.writeShort(super.messages.mapSqlType(col.sqlType, false));
	
				if (col.sqlType == java.sql.Types.OTHER) {
					writer.writeShortLittleEndian(0);
				} else {
					writer.writeShortLittleEndian(super.session.defaultCcsid);
				}

				if (super.session.managerLevel >= 9) {
					writer.writeLongLittleEndian(0);
				}

				String name = col.getName(-1, super.session.exceptions);
					if (name != null) {
						writer.writeIntLengthStringAs(name, super.session.sqlConverter);
					} else {
						writer.writeShort(0);
					}
	                    writer.writeIntLittleEndian(0);
	                    
				if (super.session.managerLevel >= 7) {
					writer.writeByte(0xFF);
				}
			}
		} catch (SQLException e) {
			throw new UtilException(6024);
		}
	}
}
