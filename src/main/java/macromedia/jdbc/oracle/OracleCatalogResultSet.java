package macromedia.jdbc.oracle;

import java.sql.SQLException;

import macromedia.jdbc.oraclebase.BaseResultSet;
import macromedia.jdbc.oraclebase.BaseStatementState;

public class OracleCatalogResultSet extends OracleBaseCatalogResultSet {

    private static String footprint = "$Revision: #3 $";
    // 0: type name not yet examined, 1: timestamp type, 2: other type
    private int timestampState;
    private int sqlType;
    private String timestampFormat;
    private int columnSize;
    private int fractionalDigits;
    static final String[] PRIVILEGES = { "INSERT", "REFERENCES",
	                                  "SELECT", "UPDATE" };
    int privilegeIndex = -1;
    private String privilegeName = "";

    public OracleCatalogResultSet(OracleStatementState conn)
    {
	super(conn);
	((BaseResultSet) this).mode = 1;
    }

    @Override
    public boolean fetch(int numOfRows) throws SQLException
    {
	if (((BaseStatementState) statementState).dbType == 9)
	{
	    if (privilegeIndex == -1)
	    {
		// For dbType 9, each underlying row may expand into several result rows. Only this branch
		// advances the underlying result set.
		if (super.fetch(numOfRows)) 
		{
                    String yesNo = super.getColumns()[6].valueAccessor.getString(10, ((BaseResultSet) this).encoding);
		    // A "NO" value starts the expansion at index 1, because index 0 is returned with this
		    // row. "YES" gives a single SELECT row. Any other value is passed through as the
		    // privilege name.
		    if (yesNo.equalsIgnoreCase("NO"))
		    {
                        privilegeName = PRIVILEGES[0];
			privilegeIndex = 1;
		    }
                    else if (yesNo.equalsIgnoreCase("YES"))
                        privilegeName = "SELECT";
		    else
			privilegeName = yesNo;
		    return true;
		}
		else
		    return false;
	    }
	    else
	    {
		// Hands out the remaining privileges one per fetch without moving the underlying cursor. A
		// "NO" row thus becomes four rows: INSERT, then REFERENCES, SELECT and UPDATE. Reaching
		// the end of the array resets the index to -1, so the next fetch reads a new row.
		privilegeName = PRIVILEGES[privilegeIndex++];
		if (privilegeIndex == PRIVILEGES.length)
		    privilegeIndex = -1;
		return true;
	    }
	}

	// The type name of the next row has to be examined again.
	timestampState = 0;
	// Only the non-9 path resets this, so the cached timestamp metadata is never reused for a
	// different row.
	return super.fetch(numOfRows);
    }

    /**
     * Retrieve the column data at the index position requested.
     *
     * @param colNum the index position of the column to return
     * @param mode passed on to the superclass
     *
     * @return the column data.
     */
    @Override
    public macromedia.jdbc.oraclebase.ColumnValue getColumnHolder(int colNum, int mode) throws SQLException
    {
	BaseStatementState connection = (OracleStatementState) ((BaseResultSet) this).connection;
	ResultColumn[] columns = super.getColumns();
	ResultColumn rsColumn = columns[colNum - 1];
	macromedia.jdbc.oraclebase.ColumnValue newVal = null;

	if (isTimestampColumn(colNum))
	{
	    if (timestampState == 0)
	    {
		// Test column 6, the TYPE_NAME, to see if it is the Oracle specific
		// timestamp datatype where we must return the column metadata in
		// a different manner. 
		String typeName = columns[5].valueAccessor.getString(-1, ((BaseResultSet) this).encoding);
		if (typeName.charAt(0) == '\"')
		    timestampState = 2;
		else
		{
		    int index, index2;
		    // It is not quoted therefore we check whether it contains 'TIMESTAMP'.
		    if ((index = typeName.indexOf("TIMESTAMP")) == -1)
			timestampState = 2;
		    else
		    {
			// Skip "TIMESTAMP" and check if there is a precision, e.g. TIMESTAMP(4) WITH TIME ZONE.
			timestampState = 1;
			index = typeName.indexOf('(', index);
			if (index == -1)
			{
			    // It is a string with no precision, e.g. TIMESTAMP WITH TIME ZONE, set precision to 6.
			    fractionalDigits = 6;
			    timestampFormat = typeName;
			}
			else
			{
			    // It has a precision, e.g. TIMESTAMP(4) WITH TIME ZONE.
			    index2 = typeName.indexOf(')', index);
			    // For "TIMESTAMP(4) WITH TIME ZONE", this reads 4, and the delete gives the format
			    // "TIMESTAMP WITH TIME ZONE". A type with no parentheses keeps its name and gets 6
			    // digits.
			    fractionalDigits = Integer.parseInt(typeName.substring(index+1, index2));
			    StringBuilder sb = new StringBuilder(typeName);
			    sb.delete(index, index2+1);
			    timestampFormat = sb.toString();
			}
			// Types without a zone, and LOCAL zone types, report as TIMESTAMP. For 4 digits the
			// size is 20 + 4 = 24, and for 0 digits it is 19, with no decimal point.
			if ((typeName.indexOf("TIME ZONE") == -1 && typeName.indexOf("TZ") == -1) || typeName.indexOf("LOCAL") != -1)
			{
			    if (fractionalDigits == 0)
				columnSize = 19;
			    else
				columnSize = 20 +  fractionalDigits;
			    sqlType = java.sql.Types.TIMESTAMP;
			}
			else if (((OracleImplConnection)connection.oracleConnection).timestampTzAsTimestamp)
			{
			    sqlType = java.sql.Types.TIMESTAMP;
			    columnSize = 26;
			}
			else
			{
			    // Zoned types not mapped to TIMESTAMP report as VARCHAR. For 4 digits the size is
			    // 27 + 4 = 31, and for 0 digits it is 26.
			    sqlType = java.sql.Types.VARCHAR;
			    if (fractionalDigits == 0)
				columnSize = 26;
			    else
				columnSize = 27 + fractionalDigits;
			}
		    }
		}
	    }

	    // Once a timestamp type is found, every timestamp column of the row comes from the parsed
	    // values, not from the server data.
	    if (timestampState == 1)
	    {
		switch (colNum)
		{
		case 5:
		    newVal = ((BaseResultSet)this).valueFactory.newIntegerValue();
		    newVal.setInt(sqlType);
		    break;

		case 6:
		    newVal = ((BaseResultSet)this).valueFactory.newStringValue();
		    newVal.setString(timestampFormat); 
		    break;

		case 7:
		    newVal = ((BaseResultSet)this).valueFactory.newIntegerValue();
		    newVal.setInt(columnSize); 
		    break;

		case 8:
		case 9:
		    // Digit columns are null for the VARCHAR mapping.
		    if (sqlType == java.sql.Types.TIMESTAMP)
		    {
			newVal = ((BaseResultSet)this).valueFactory.newIntegerValue();
			newVal.setInt(fractionalDigits); 
		    }
		    else
		    {
			newVal = ((BaseResultSet)this).valueFactory.newIntegerValue();
			newVal.setNull();
		    }
		    break;
		}
		return newVal;
	    }
	}

	if (rsColumn.valueAccessor.isNullValue())
	{
	    // For the listed dbTypes, a null first column is returned as an empty string rather than
	    // null.
	    if (colNum == 1 && 
		(connection.dbType == 1 ||
		 connection.dbType == 2 ||
		 connection.dbType == 5 ||
		 connection.dbType == 6 ||
		 connection.dbType == 16 ||
		 connection.dbType == 9 ||
		 connection.dbType == 14 ||
		 connection.dbType == 12 ||
		 connection.dbType == 11 ||
		 connection.dbType == 10 ||
		 connection.dbType == 8 ||
		 connection.dbType == 13 )) {
		newVal = ((BaseResultSet)this).valueFactory.newStringValue();
		newVal.setString("");
		return newVal;
	    }
	    else
	    if (colNum == 5 && 
		(connection.dbType == 12 ||
		 connection.dbType == 11 ||
		 connection.dbType == 10)) {
		newVal = ((BaseResultSet)this).valueFactory.newStringValue();
		newVal.setString("");
		return newVal;
	    }
	}

	// For dbType 9, the privilege column is taken from the expanded value set in fetch.
	if (colNum == 7 && connection.dbType == 9)
	{
	    newVal = ((BaseResultSet)this).valueFactory.newStringValue();
	    newVal.setString(privilegeName);
	    return newVal;
	}

	return super.getColumnHolder(colNum, mode);
    }

    /**
     * The timestamp metadata columns depend on the dbType. Column 9 is used for dbType 2 and
     * column 8 for dbType 21.
     */
    final boolean isTimestampColumn(int colNum) {
	BaseStatementState connection = 
	    (OracleStatementState) ((BaseResultSet) this).connection;
	if (connection.dbType == 2 &&
	    (colNum == 5 || colNum == 6 || colNum == 7 || colNum == 9))
	    return true;
	
	if (connection.dbType == 21 &&
	    (colNum == 5 || colNum == 6 || colNum == 7 || colNum == 8))
	    return true;
	
	return false;
    }

}
