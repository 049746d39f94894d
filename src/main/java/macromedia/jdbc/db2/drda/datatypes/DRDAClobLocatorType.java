/*
 * Describes a DRDA CLOB locator column type: the constructor marks it as a fixed-width LOB locator
 * and takes the connection's multi-byte converters. setIndicatorDefaults sizes a ColumnInfo from
 * the reported length and maximum, clamped to the int range. createValue builds a ClobLocatorValue
 * that decodes with the column's converter when it has one. decodeValue is not implemented.
 */
package macromedia.jdbc.db2.drda.datatypes;

import java.sql.SQLException;

import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.data.ClobLocatorValue;
import macromedia.jdbc.db2.data.DataValue;
import macromedia.jdbc.db2.drda.ColumnInfo;
import macromedia.jdbc.db2.drda.DRDAStatement;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2base.DB2ConnectionBase;

public class DRDAClobLocatorType extends DrdaType {

  private static String revisionTag = "$Revision: #2 $";

  //----------------------------- constructors ---------------------------/

  public DRDAClobLocatorType(DrdaConnection connection) {
    super(connection, (short) 26, 964, "CLOB", java.sql.Types.CLOB);

    isLocator = true;
    isLob = true;
    varying = false;
    fixed = true;
    lengthMultiplier = 1;
    hasLob = true;

    // These are the same multi-byte converters the MBCS CHAR type takes from the connection.
    encoder = connection.mbcsEncoder;
    decoder = connection.mbcsDecoder;
    byteEncoder = connection.mbcsByteEncoder;
    converter = connection.mbcsConverter;
  }

  //---------------------------------------------------------------------------

  @Override
  public final void setIndicatorDefaults(ColumnInfo ci, int len,
                                  int scale, int userLen, long maxLen) {
    // A maxLen above the int range is clamped, so 5,000,000,000 gives size Integer.MAX_VALUE,
    // while 1000 gives size and maxWidth 1000.
    if (scale == 0 &&
        len == 32777) {
      // Unknown locator length: use the maximum.
      ci.size = Integer.MAX_VALUE;
      ci.maxWidth = Integer.MAX_VALUE;
    } else if (maxLen > Integer.MAX_VALUE) // Truncate maxLen
      ci.size = ci.maxWidth = Integer.MAX_VALUE;
    else {
      // The cast cannot overflow because larger values took the branch above, and a negative
      // maxLen is copied unchanged.
      ci.size = (int)maxLen;
      ci.maxWidth = ci.size;
    }

    // length keeps the raw len even when size is clamped, so 32777 stays 32777; scale and flags
    // are reset whatever was passed.
    ci.length = len;
    ci.scale = 0;
    ci.flags = 0;
  }
  
  //------------------------------------------------------------------------------

  /**
   * Create an empty Locator for the given column.
   */
  @Override
  public DataValue createValue(ColumnInfo ci) {
    // A converter set on the column wins over the type's own decoder.
    if(ci.converter != null)
      return new ClobLocatorValue(((DB2ConnectionBase) connection.baseConnection).context,connection, ci.converter);
      else
        return new ClobLocatorValue(((DB2ConnectionBase) connection.baseConnection).context,connection, decoder);
  }
  
  //----------------------------------------------------------------------------

  @Override
  public boolean decodeValue(DRDAStatement ps, ColumnInfo ci,
                                 DataValue dv, byte[] buffer, int offset,
                                 boolean lengthSupressed) throws
      UtilException, SQLException {
    // The false return is reached only if notImplemented returns.
    notImplemented("writeFDODSC not yet implemented on DRDAClobLocatorType");
    return false;
  }

}
