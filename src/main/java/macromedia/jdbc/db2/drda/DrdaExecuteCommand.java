/*
 * Builds and sends an execute request for a prepared statement, then reads the replies that belong
 * to it. writeQuery writes into the shared writer in up to three steps. First, an optional prefix
 * packet when requestId is 1 and the host-server options are on. Next, the command packet, whose
 * fields depend on the session protocol level and connection flags. Last, when a descriptor area
 * with columns exists, a data packet holding parameter descriptions and values. handleReply
 * consumes the reply code points this class knows, updating cursor state, reading the descriptor
 * or column stream data, and passes every other code point to the superclass.
 */
package macromedia.jdbc.db2.drda;

import java.sql.SQLException;

import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.DB2BaseStatement;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.jdbc.db2base.ReplyListener;

public class DrdaExecuteCommand
  extends DRDAStatement
{
  private static String footprint = "$Revision: #4 $";
  /**
   * Starts true; handleReply clears it after the first descriptor reply, so later descriptor
   * replies are skipped unless the session always reads them.
   */
  public boolean needsReset = true;
  int connectionId = -1;
  /** The cursors of the result sets a call returned, and the one the replies are for (1-based). */
  DB2BaseStatement[] statements;
  int statementIndex;
  /** Send the extended data format options with the open. */
  boolean hasExtended;
  
  public DrdaExecuteCommand(DB2ImplConnection connection, DrdaConnection drdaConnection, DrdaReader reader, DrdaOutputBuffer writer, DrdaQueryOptions queryOptions, boolean flag)
  {
    super(connection, drdaConnection, reader, writer, queryOptions, flag);
    this.connectionId = connection.connectionId;
  }
  
  public void writeQuery(ReplyListener context, boolean flag, short requestId)
    throws SQLException
  {
    try
    {
      // Optional command chained ahead of the first request
      if ((requestId == 1) && (this.connection.isHostServer) && (this.connection.optionsEnabled) && (this.connection.config.enablePrefixCommand))
      {
        // The prefix packet uses requestId 1 and the post-increment leaves 2 for the command
        // packet, so the two chained packets carry distinct ids.
        int packetOffset = this.writer.beginPacket((short)1, (short)64, requestId++);
        int codePointOffset = this.writer.reserveAndWriteShort((short)4181);
        this.writer.writeShort(5);
        this.writer.writeShort(4487);
        this.writer.writeByte(9);
        this.writer.writeShort(8);
        this.writer.writeShort(6145);
        this.writer.writeInt(-1);
        this.writer.writeShort(8);
        this.writer.writeShort(6403);
        this.writer.writeInt(0);
        this.writer.finishSegment(codePointOffset);
        this.writer.writeBlockLength(packetOffset);
      }
      int packetOffset = 0;
      // The header flag differs only when a parameter packet will be chained after this one; the
      // same condition guards that packet below.
      if ((this.descriptorArea != null) && (this.columnCount != 0)) {
        packetOffset = this.writer.beginPacket((short)1, (short)80, requestId);
      } else {
        packetOffset = this.writer.beginPacket((short)1, (short)0, requestId);
      }
      int codePointOffset = this.writer.reserveAndWriteShort((short)8204);
      this.writer.writeSection(this.statement, false, false);
      // Each option group is a length short, a code short, then a payload, and the length counts
      // the 4 header bytes; so 12 leaves 8 bytes each for sqlstateBytes and messageBytes, just as
      // 5 covers one byte and 8 covers one int.
      if (this.hasExtended)
      {
        this.writer.writeShort(5);
        this.writer.writeShort(8523);
        this.writer.writeByte(241);
        this.writer.writeShort(12);
        this.writer.writeShort(8502);
        this.writer.writeBytes(this.sqlstateBytes);
        this.writer.writeShort(12);
        this.writer.writeShort(8503);
        this.writer.writeBytes(this.messageBytes);
      }
      this.writer.writeShort(8);
      this.writer.writeShort(8468);
      // Below level 7 a fixed block size of 32767 is sent with no extra option. From level 7 up,
      // the configured size is sent and the one-byte option follows: always for non-host servers,
      // and for host servers only when extendedOptionSupported.
      if (this.session.protocolLevel < 7)
      {
        this.writer.writeInt(32767);
      }
      else
      {
        this.writer.writeInt(this.session.properties.queryBlockSize);
        if (this.connection.isHostServer)
        {
          if (this.connection.extendedOptionSupported)
          {
            this.writer.writeShort(5);
            this.writer.writeShort(8541);
            this.writer.writeByte(1);
          }
        }
        else
        {
          this.writer.writeShort(5);
          this.writer.writeShort(8541);
          this.writer.writeByte(1);
        }
      }
      this.writer.writeShort(6);
      this.writer.writeShort(8513);
      this.writer.writeShort(0);
      this.writer.finishSegment(codePointOffset);
      this.writer.writeBlockLength(packetOffset);
      // Parameter descriptor and data follow in their own packet
      if ((this.descriptorArea != null) && (this.columnCount != 0))
      {
        codePointOffset = 0;
        // The data packet reuses the command's requestId. When encryptData is set it uses type 4
        // and is closed with finishCompressedPacket instead of writeBlockLength.
        int dssType = 3;
        if (this.session.encryptData) {
          dssType = 4;
        }
        packetOffset = this.writer.beginPacket((short)dssType, (short)0, requestId);
        int dataOffset = this.writer.reserveAndWriteShort((short)9234);
        int objectOffset = this.writer.reserveAndWriteShort((short)16);
        // Inner objects are finished before the outer one, so each length covers only what was
        // written inside it.
        writeParameters();
        this.writer.finishSegment(objectOffset);
        objectOffset = this.writer.reserveAndWriteShort((short)5242);
        writeParameterValues();
        this.writer.finishSegment(objectOffset);
        this.writer.finishSegment(dataOffset);
        if (this.session.encryptData) {
          this.writer.finishCompressedPacket(packetOffset);
        } else {
          this.writer.writeBlockLength(packetOffset);
        }
      }
    }
    catch (Exception e)
    {
      try
      {
        // Resetting discards the partly written request; a failure to reset is ignored so the
        // original exception is the one reported.
        this.writer.resetPosition();
      }
      catch (UtilException ignored) {}
      if ((e instanceof UtilException)) {
        // UtilExceptions are converted through the session; anything else is rethrown by casting
        // to SQLException.
        throw this.session.exceptions.toSQLException(e);
      }
      throw ((SQLException)e);
    }
  }
  
  @Override
  public boolean handleReply(int length, int codePoint, ReplyListener context)
    throws SQLException
  {
    try
    {
      boolean result;
      switch (codePoint)
      {
      case 8479: 
        if (this.statements != null)
        {
          // statementIndex is 1-based. A byte of 240 sets the cursor state to 2, and any other
          // byte sets it to 1; a null entry still consumes the byte.
          DB2BaseStatement statement = this.statements[(this.statementIndex - 1)];
          if (this.stream.readUnsignedByte() == 240)
          {
            if (statement != null) {
              statement.cursorInfo.state = 2;
            }
          }
          else if (statement != null) {
            statement.cursorInfo.state = 1;
          }
        }
        else
        {
          // The byte is read and dropped to keep the stream aligned.
          this.stream.readUnsignedByte();
        }
        result = true;
        break;
      case 9242: 
        if ((this.needsReset) || (this.session.alwaysReadDescriptor()))
        {
          readQueryDescriptor(length, false);
          this.needsReset = false;
          result = true;
        }
        else
        {
          // length includes the 4 header bytes already read, so only the body is skipped.
          this.stream.skipBytes(length - 4);
          result = true;
        }
        break;
      case 5228: 
        ColumnInfo column = this.columns[0];
        int dataLength = 0;
        // 32776 marks a length carried in the extended length field
        if (length == 32776) {
          // Example: a length of 104 gives 100 data bytes; at protocol level 7 or above a leading
          // byte is consumed first, leaving 99.
          dataLength = this.stream.extLength;
        } else {
          dataLength = length - 4;
        }
        if (this.session.protocolLevel >= 7)
        {
          this.stream.readUnsignedByte();
          dataLength--;
        }
        readStream(column.dataValue, dataLength, dataLength);
        result = false;
        break;
      case 8469: 
        this.stream.readByte();
        result = true;
        break;
      default: 
        result = super.handleReply(length, codePoint, context);
      }
      return result;
    }
    catch (UtilException e)
    {
      throw this.session.exceptions.toSQLException(e);
    }
  }
}
