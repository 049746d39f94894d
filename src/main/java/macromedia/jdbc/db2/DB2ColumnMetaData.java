/*
 * Reshapes, value by value, the rows of a DB2 catalog query into the column layout this metadata
 * cursor reports. The caller moves to a row with advance and then asks fetch for columns by index.
 * fetch reads the server's cached value through getColumnValue and, depending on the owner's
 * statement type, either passes it on, trims it, replaces it with a derived value, or builds a new
 * one. The first fetch after each advance works out the row's type name, JDBC type, length and
 * scale into fields that later fetches for the same row reuse; setTypeFromName fills these for
 * timestamps and otherwise looks the type up by name. Labeled blocks send each statement type to
 * its own mapping, to shared parameter-column handling, or to catalog-and-schema handling, and any
 * column left unset gets the server's value.
 */
package macromedia.jdbc.db2;

import java.sql.SQLException;
import java.sql.Types;

import macromedia.jdbc.db2.drda.DRDAStatement;
import macromedia.jdbc.db2.drda.DrdaConnection;
import macromedia.jdbc.db2base.DB2ColumnValue;
import macromedia.jdbc.db2base.ReplyListener;

public class DB2ColumnMetaData extends DB2BaseStatement {
	/**
	 * Set by advance and cleared by the first fetch that follows it, so only that fetch re-derives
	 * the per-row type fields.
	 */
	private boolean	prepareFetch;
	/** 1: the cursor of a catalog call. */
	int mode;
	/** The current row's type name, JDBC type, length and scale (-1: the server's), and parameter kind. */
	private String typeName;
	private int sqlType, localLength, localScale, paramKind;
	/**
	 * Both constructors set mode to 1; this one also hands the statement and connection to the
	 * base class.
	 */
	public DB2ColumnMetaData(DRDAStatement drdaStatement,
			DrdaConnection db2Connection) throws SQLException {
		super(drdaStatement, db2Connection);
		this.mode = 1;
	}

	public DB2ColumnMetaData() throws SQLException {
		this.mode = 1;
	}

	@Override
	public boolean advance(int pkgnum) throws SQLException {
		// Marks that the next fetch call starts a new row. That call re-derives typeName,
		// sqlType, localLength and localScale from the current row, and later calls for the same
		// row reuse them.
		this.prepareFetch = true;
		// The flag is raised before the base class moves the cursor, so it is already set when the
		// caller fetches from the new row.
		return super.advance(pkgnum);
	}

	@Override
	public DB2ColumnValue fetch(int index, int type)
			throws SQLException {
		// translate the meta data hyper-table columns
		// to match the DB2ColumnMetaData columns
		DB2ColumnValue columnValue = null;
		int stmtType = this.owner.stmtType;
		// The flag is captured and cleared at once, so only the first column fetched from a row
		// sees true, whatever its index; every later fetch reads the fields that this first fetch
		// filled.
		boolean localPrepareFetch = this.prepareFetch;
		this.prepareFetch = false;
		if (DB2Settings.extendedMeta == true) {
			// With extended metadata, statement type 1 reports null for every column after the
			// fifth and never reads the server row for those columns.
			if ((stmtType == 1 && index > 5)) {
				columnValue = this.owner.baseConnection
						.newString();
				columnValue.setNull();
				return columnValue;
			}
			// Indexes beyond the columns the server returned are built here: 23 is an empty
			// string, 19 to 21 are null strings, and 22 is a null generic value.
			if ((stmtType == 2 && index > this.request.columns.length)) {
				switch (index) {
				case 23:
					columnValue = this.owner.baseConnection
							.newString();
					columnValue.setString("");
					break;
				case 19:
				case 20:
				case 21:
					columnValue = this.owner.baseConnection
							.newString();
					columnValue.setNull();
					break;
				case 22:
					columnValue = this.owner.baseConnection
							.newValue();
					columnValue.setNull();
					break;
				default:
					break;
				}
				return columnValue;
			}
		}
		if (stmtType == 7) {
			// When the server row has fewer than eight columns, column 6 is built as 0 and higher
			// indexes are moved down by one. For example, index 7 reads server column 6.
			if ((index > 5)
					&& (this.request.columns.length < 8)) {
				if (index != 6) {
					--index;
				} else {
					columnValue = this.owner.baseConnection
							.newInt();
					columnValue.setInt(0);
					return columnValue;
				}
			}
		}
		// fetch the column value and chain any nested results it carries
		if (type == 20) {
			// Values of type 20 whose content is a DB2ResultChain that is not yet loaded are
			// collected on lobHead. The first one becomes the head, and later ones are attached to
			// it.
			columnValue = this.getColumnValue(
					index, this.context);
			Object o = columnValue.getValue();
			if (o instanceof DB2ResultChain) {
				DB2ResultChain c = (DB2ResultChain) o;
				if (!c.isLoaded()) {
					if (this.lobHead == null) {
						this.lobHead = c;
					} else {
						this.lobHead.attach(c);
					}
				}
			}
		} else if (type == 19) {
			// Type 19 does the same for DB2EntryChain values, collected on blobHead.
			columnValue = this.getColumnValue(
					index, this.context);
			Object o = columnValue.getValue();
			if (o instanceof DB2EntryChain) {
				DB2EntryChain c = (DB2EntryChain) o;
				if (!c.isLoaded()) {
					if (this.blobHead == null) {
						this.blobHead = c;
					} else {
						this.blobHead.attach(c);
					}
				}
			}
		}
		// Breaking out of resolved skips straight to the fallback at the end. Breaking out of
		// catalogOnly runs only the catalog-and-schema handling. Breaking out of parameterColumns
		// runs the parameter-column handling. A plain break out of the switch runs the shared
		// handling that directly follows it.
		resolved: {
			catalogOnly: {
				parameterColumns: {
					switch (stmtType) {
					case 1:
						// If neither condition holds, columnValue stays null, and the column comes
						// from the server unchanged.
						if ((DB2Settings.extendedMeta == true) && index == 1) {
							columnValue = DB2Settings.typeInfo.newString();
							columnValue
									.setString(DB2Settings.typeInfo.userName.toUpperCase());
						}
						if (index == 2) {
							DB2ColumnValue remarks = this
									.getColumnValue(index, this.context);
							if (!remarks.isNull()) {
								String str = remarks.getString().trim();
								columnValue = DB2Settings.typeInfo.newString();
								columnValue.setString(str);
							}
						}
						break resolved;
					case 2:
						// Per-row derivation: reads the server's type name from column 6, then
						// expands short names such as VARBIN or TIMESTMP into their full forms
						// before anything else looks at the name.
						if (localPrepareFetch == true) {
							localLength = -1;
							localScale = -1;
							typeName = this
									.getColumnValue(6, this.context).getString().trim();
							if (typeName.indexOf("VARBIN") == 0)
								typeName = "VARBINARY";
							else if (typeName.indexOf("VARG") == 0) {
								typeName = "VARGRAPHIC";
							}
							else if (typeName.indexOf("VARGRAPH") == 0) {
								typeName = "VARGRAPHIC";
							}
							else if (typeName.indexOf("LONGVARG") == 0) {
								typeName = "LONG VARGRAPHIC";
							}
							else if (typeName.indexOf("TIMESTMP") == 0) {
								typeName = "TIMESTAMP";
							}

							// Each server flavour marks bit data differently: server type 8 uses
							// 0xffff in column 23, server type 3 uses "B" in column 23, and host
							// flavour 8 uses 0 in column 24. The LONG VARCHAR test must come
							// before VARCHAR, and VARCHAR before CHAR, because each longer name
							// contains the shorter one. For example, "VARCHAR" becomes "VARCHAR()
							// FOR BIT DATA".
							if (DB2Settings.serverType == 8) {
								boolean ccsidSBC = this.getColumnValue(
											23, this.context).getInt() == 0xffff;
								if (ccsidSBC) {
									if (typeName.indexOf("LONG VARCHAR") != -1) {
										typeName = "LONG VARCHAR() FOR BIT DATA";
									} else if (typeName.indexOf("VARCHAR") != -1) {
										typeName = "VARCHAR() FOR BIT DATA";
									} else if (typeName.indexOf("CHAR") != -1) {
										typeName = "CHAR() FOR BIT DATA";
									}
								}
							} else if (DB2Settings.serverType == 3) {
								boolean ccsidB = this.getColumnValue(
										23, this.context).getString().equalsIgnoreCase("B");
								if (ccsidB) {
									if ((typeName.indexOf("LONG VARCHAR") != -1 || 
											typeName.indexOf("LONGVAR") != -1)) {
										typeName = "LONG VARCHAR() FOR BIT DATA";
									} else if (typeName.indexOf("VARCHAR") != -1) {
										typeName = "VARCHAR() FOR BIT DATA";
									} else if (typeName.indexOf("CHAR") != -1) {
										typeName = "CHAR() FOR BIT DATA";
									}
								}
							} else if (DB2Settings.hostFlavor == 8) {
								boolean ccsidZero = this.getColumnValue(
										24, this.context).getInt() == 0;
								if (ccsidZero) {
									if ((typeName.indexOf("LONG VARCHAR") != -1 ||
											typeName.indexOf("LONGVAR") != -1)) {
										typeName = "LONG VARCHAR() FOR BIT DATA";
									} else if (typeName.indexOf("VARCHAR") != -1) {
										typeName = "VARCHAR() FOR BIT DATA";
									} else if (typeName.indexOf("CHAR") != -1) {
										typeName = "CHAR() FOR BIT DATA";
									}
								}
							}
							// The graphic families get CHAR, VARCHAR or LONGVARCHAR when the
							// connection asks for char catalog types, and otherwise the numeric
							// codes shown. All other names go to setTypeFromName, which reads
							// timestamp fraction digits from column 9.
							if (typeName.indexOf("XML") == 0)
								sqlType = DB2Settings.typeInfo.xmlSqlType;
							else if (typeName.indexOf("GRAPHIC") == 0) {
								if (this.owner.baseConnection.options
										.useCharCatalogTypes())
									sqlType = Types.CHAR;
								else
									sqlType = -15;
							} else if (typeName.indexOf("VARGRAPHIC") == 0
									|| typeName.indexOf("VARGRAPH") == 0
									|| typeName.indexOf("VARG") == 0) {
								if (this.owner.baseConnection.options
										.useCharCatalogTypes())
									sqlType = Types.VARCHAR;
								else
									sqlType = -9;
							} else if (typeName.indexOf("LONG VARGRAPHIC") == 0 || typeName.indexOf("LONGVARG") == 0) {
								if (this.owner.baseConnection.options
										.useCharCatalogTypes())
									sqlType = Types.LONGVARCHAR;
								else
									sqlType = -16;
							} else
								this.setTypeFromName(typeName, 9);
						}
						if (index == 1) {
							if (DB2Settings.extendedMeta == true) {
								columnValue = DB2Settings.typeInfo.newString();
								columnValue
										.setString(DB2Settings.typeInfo.userName
												.toUpperCase());
							}
						}

						if (index == 2) {
							DB2ColumnValue remarks = this
									.getColumnValue(index, this.context);
							if (!remarks.isNull()) {
								String str = remarks.getString().trim();
								columnValue = DB2Settings.typeInfo.newString();
								columnValue.setString(str);
							}
						}
						// Columns 5 and 6 return the type and name derived for this row, not the
						// server's raw values.
						if (index == 6) {
							// TYPE_NAME as resolved above
							columnValue = DB2Settings.typeInfo.newString();
							columnValue.setString(typeName);
						}
						if (index == 5) {
							columnValue = DB2Settings.typeInfo.newInt();
							columnValue.setInt(sqlType);
						}
						// Column 14 repeats the graphic and XML type choices made above. For other
						// types it copies the server's value when extended metadata is on, and
						// reports 0 otherwise.
						if (index == 14) {
							columnValue = DB2Settings.typeInfo.newInt();
							if (typeName.indexOf("XML") == 0)
								columnValue.setObject(Types.INTEGER,
										new Integer(DB2Settings.typeInfo.xmlSqlType));
							else if (typeName.indexOf("GRAPHIC") == 0) {
								if (this.owner.baseConnection.options
										.useCharCatalogTypes())
									columnValue.setInt(Types.CHAR);
								else
									columnValue.setInt(-15);
							}
							else if (typeName.indexOf("VARGRAPHIC") == 0
									|| typeName.indexOf("VARGRAPH") == 0
									|| typeName.indexOf("VARG") == 0) {
								if (this.owner.baseConnection.options
										.useCharCatalogTypes())
									columnValue.setInt(Types.VARCHAR);
								else
									columnValue.setInt(-9);
							} else if (typeName.indexOf("LONG VARGRAPHIC") == 0 || typeName.indexOf("LONGVARG") == 0) {
								if (this.owner.baseConnection.options
										.useCharCatalogTypes())
									columnValue
											.setInt(Types.LONGVARCHAR);
								else
									columnValue.setInt(-16);
							} else {
								if (DB2Settings.extendedMeta == true)
									columnValue
											.setInt(this
													.getColumnValue(index, this.context)
													.getInt());
								else
									columnValue.setInt(0);
							}
						}

						// Column 7 is the column size. A length set by setTypeFromName wins;
						// otherwise XML gets Integer.MAX_VALUE, graphic types under extended
						// metadata get half the server's figure (40 becomes 20), and server type 3
						// gets fixed sizes for numeric and date types. Anything left unset falls
						// through to the server's value.
						if (index == 7) {
							if (localLength != -1) {
								columnValue = DB2Settings.typeInfo.newInt();
								columnValue.setInt(localLength);
							} else {
								if (typeName.indexOf("XML") == 0) {
									columnValue = DB2Settings.typeInfo.newInt();
									columnValue.setInt(Integer.MAX_VALUE);
								}
								if ((DB2Settings.extendedMeta == true)
										&& (typeName.indexOf("GRAPHIC") == 0
											|| typeName.indexOf("VARGRAPHIC") == 0
											|| typeName.indexOf("VARGRAPH") == 0
											|| typeName.indexOf("VARG") == 0
											|| typeName.indexOf("LONG VARGRAPHIC") == 0
											|| typeName.indexOf("LONGVARG") == 0)) {
									columnValue = DB2Settings.typeInfo.newInt();
									columnValue.setInt(this
											.getColumnValue(index, this.context)
											.getInt() / 2);
								}

								// These tests run in this order and use prefix matching, so a name
								// starting with "TIME" gets 8 only if an earlier prefix did not
								// match first.
								if (DB2Settings.serverType == 3) {
									if (typeName.indexOf("INTEGER") == 0) {
										columnValue = DB2Settings.typeInfo.newInt();
										columnValue.setInt(10);
									}
									else if (typeName.indexOf("SMALLINT") == 0) {
										columnValue = DB2Settings.typeInfo.newInt();
										columnValue.setInt(5);
									}
									else if (typeName.indexOf("TIME") == 0) {
										columnValue = DB2Settings.typeInfo.newInt();
										columnValue.setInt(8);
									}
									else if (typeName.indexOf("DATE") == 0) {
										columnValue = DB2Settings.typeInfo.newInt();
										columnValue.setInt(10);
									}
									else if (typeName.indexOf("DOUBLE") == 0) {
										columnValue = DB2Settings.typeInfo.newInt();
										columnValue.setInt(53);
									}
									else if (typeName.indexOf("REAL") == 0) {
										columnValue = DB2Settings.typeInfo.newInt();
										columnValue.setInt(24);
									}
								}
							}

						}

						if (index == 8) {
							if (typeName.indexOf("XML") == 0) {
								columnValue = this.owner.baseConnection
										.newInt();
								columnValue.setInt(Integer.MAX_VALUE);
							}
						}
						// On server type 3, DOUBLE and REAL report 2 in column 10.
						if (index == 10) {
							if (DB2Settings.serverType == 3 && (typeName.indexOf("DOUBLE") == 0 || typeName.indexOf("REAL") == 0)) {
								columnValue = DB2Settings.typeInfo.newInt();
								columnValue.setInt(2);
							}
						}
						if (index == 13) {
							DB2ColumnValue remarks = this
									.getColumnValue(index, this.context);
							columnValue = DB2Settings.typeInfo.newString();
							if (remarks.isNull()) {
								columnValue.setNull();
							} else {
								columnValue.setString(remarks.getString().trim());
							}
						} else if (index == 9) {
							// number of decimal digits
							columnValue = this.owner.baseConnection
									.newInt();
							// A scale set by setTypeFromName wins. Otherwise, character, binary,
							// floating, date and LOB types report null digits, DECFLOAT (which
							// maps to DECIMAL) reports null, TIME reports 0, and everything else
							// copies server column 9.
							if (localScale != -1)
								columnValue.setInt(localScale);
							else {

								switch (sqlType) {
								case -16:
								case -15:
								case -9:
								case Types.LONGVARBINARY:
								case Types.VARBINARY:
								case Types.BINARY:
								case Types.LONGVARCHAR:
								case Types.CHAR:
								case Types.FLOAT:
								case Types.REAL:
								case Types.DOUBLE:
								case Types.VARCHAR:
								case Types.DATE:
								case Types.BLOB:
								case Types.CLOB:
								case Types.SQLXML:
								case Types.NCLOB:
									columnValue.setNull();
									break;
								case Types.DECIMAL:
									if (typeName.indexOf("DECFLOAT") == 0) {
										columnValue.setNull();
										break;
									}
									columnValue
											.setInt(this
													.getColumnValue(9, this.context)
													.getInt());
									break;
								case Types.TIME:
									columnValue.setInt(0);
									break;
								default:
									columnValue
											.setInt(this
													.getColumnValue(9, this.context)
													.getInt());
									break;
								}

							}
						}

						// On server type 8, column 11 maps the server's letter flag: "N" becomes
						// 0, "Y" becomes 1, and anything else becomes 2.
						if ((DB2Settings.serverType == 8)
								&& (index == 11)) {
							columnValue = this.owner.baseConnection
									.newInt();
							DB2ColumnValue nullable = this
									.getColumnValue(index, this.context);
							if (nullable.getString().equalsIgnoreCase(
									"N")) {
								columnValue.setInt(0);
							} else if (nullable.getString()
									.equalsIgnoreCase("Y")) {
								columnValue.setInt(1);
							} else {
								columnValue.setInt(2);
							}
						}

						// Column 23 is always rebuilt as a string. Server type 3 gives "YES" when
						// column 13 is "I". Host flavour 8 gives "YES" for "A" or "D". Other
						// servers pass "YES" or "NO" through and turn anything else into an empty
						// string.
						if (index == 23) {
							columnValue = this.owner.baseConnection
									.newString();
							if (DB2Settings.serverType == 3) {
								if (this.getColumnValue(13,
										this.context).getString()
										.equalsIgnoreCase("I"))
									columnValue.setString("YES");
								else
									columnValue.setString("NO");
							} else if (DB2Settings.hostFlavor == 8) {
								String ccsid = this.getColumnValue(23, this.context)
										.getString();
								if(ccsid.equalsIgnoreCase("A") || ccsid.equalsIgnoreCase("D"))
									columnValue.setString("YES");
								else
									columnValue.setString("NO");
							} else {
								String ccsid = this.getColumnValue(23, this.context)
										.getString();
								if(ccsid != null && (ccsid.equalsIgnoreCase("YES") || ccsid.equalsIgnoreCase("NO")))
									columnValue.setString(ccsid);
								else 
									columnValue.setString("");
							}
						}

						break resolved;
					case 5:
						break catalogOnly;
					case 6:
						break parameterColumns;
					case 7:
						// Per-row derivation for this type reads the name from column 4, replaces
						// an empty name with "CHAR", and takes any timestamp fraction digits from
						// column 7.
						if (localPrepareFetch == true) {
							typeName = this.getColumnValue(4,
									this.context).getString()
									.trim(); // TypeName
							if (typeName == null || typeName.length() == 0)
								typeName = "CHAR";
							this.setTypeFromName(typeName, 7);
						}

						if (index == 3) {
							columnValue = DB2Settings.typeInfo.newInt();
							columnValue.setInt(sqlType);
						}
						if (index == 4) {
							columnValue = DB2Settings.typeInfo.newString();
							columnValue.setString(typeName);
						}
						// Columns 5 and 7 prefer the length and scale from setTypeFromName, then
						// the server's value, and report 0 when the server's value is null.
						if (index == 5) {
							columnValue = DB2Settings.typeInfo.newInt();
							if (localLength != -1) {
								columnValue.setInt(localLength);
							} else {
								DB2ColumnValue remarks = this
										.getColumnValue(index, this.context);
								if (remarks.isNull()) {
									columnValue.setInt(0);
								} else {
									columnValue.setInt(remarks
											.getInt());

								}
							}
						} else if (index == 7) {
							columnValue = DB2Settings.typeInfo.newInt();
							if (localScale != -1) {
								columnValue.setInt(localScale);
							} else {
								DB2ColumnValue remarks = this
										.getColumnValue(index, this.context);
								if (remarks.isNull()) {
									columnValue.setInt(0);
								} else {
									columnValue.setInt(remarks
											.getInt());
								}
							}
						}
						break resolved;
					case 9:
					case 14:
						// Only the owner column and the trimmed schema column are changed; any
						// other column comes from the server.
						if ((DB2Settings.extendedMeta == true) && index == 1) {
							columnValue = this.owner.baseConnection
									.newString();
							columnValue
									.setString(DB2Settings.typeInfo.userName.toUpperCase());
						}
						if (index == 2) {
							DB2ColumnValue remarks = this
									.getColumnValue(index, this.context);
							if (!remarks.isNull()) {
								String str = remarks.getString().trim();
								columnValue = this.owner.baseConnection
										.newString();
								columnValue.setString(str);
							}
						}
						break resolved;
					case 10: {
						// The name columns 2, 4, 6 and 8 are trimmed and returned at once. The
						// other columns go to the shared handling.
						if (index != 2 && index != 4 && index != 6 && index != 8) {
							// other columns use the shared handling below
							break;
						}
						DB2ColumnValue remarks = this
								.getColumnValue(index, this.context);
						if (!remarks.isNull()) {
							String str = remarks.getString().trim();
							columnValue = this.owner.baseConnection
									.newString();
							columnValue.setString(str);
						}
						break resolved;
					}
					case 11:
					case 12:
						break;
					case 13: {
						// Only columns 2, 5 and 13 are trimmed; any other column comes from the
						// server.
						if (index != 2 && index != 5 && index != 13) {
							break resolved;
						}
						DB2ColumnValue remarks = this
								.getColumnValue(index, this.context);
						if (!remarks.isNull()) {
							String str = remarks.getString().trim();
							columnValue = this.owner.baseConnection
									.newString();
							columnValue.setString(str);
						}
						break resolved;
					}
					case 15: {
						if (index != 1 && index != 2) {
							break resolved;
						}
						// In legacy index mode, columns 1 and 2 are read from each other's
						// positions before trimming.
						if (DB2Settings.legacyIndex == true) // DB2 legacy mode
						{
							if (index == 1)
								index = 2;
							else
								index = 1;
						}
						DB2ColumnValue remarks = this
								.getColumnValue(index, this.context);
						if (!remarks.isNull()) {
							String str = remarks.getString().trim();
							columnValue = this.owner.baseConnection
									.newString();
							columnValue.setString(str);
						}
						break resolved;
					}
					case 16: {
						DB2ColumnValue remarks = this
								.getColumnValue(index, this.context);
						// A non-null column 7 is reported as a null string, and the break that
						// follows returns it without reading the server again.
						if (index == 7 && !remarks.isNull()) {
							columnValue = this.owner.baseConnection
									.newString();
							columnValue.setNull();
						}
						if ((index != 2 && index != 4 && index != 5 && index != 6) || remarks.isNull()) {
							break resolved;
						}
						String str = remarks.getString().trim();
						columnValue = this.owner.baseConnection
								.newString();
						columnValue.setString(str);
						break resolved;
					}
					case 23:
						// Column 5 becomes 2 when the server sends "T" and 1 for any other string.
						if (index == 5) {
							String str = this.getColumnValue(
									index, this.context).getString();
							columnValue = this.owner.baseConnection
									.newInt();
							if (str.equalsIgnoreCase("T")) {
								columnValue.setInt(2);
								break resolved;
							}
							columnValue.setInt(1);
							break resolved;
						}
						break catalogOnly;
					case 24:
						// The parameter type name for this statement type is read from column 7,
						// with its fraction digits in column 10.
						if (localPrepareFetch == true) {

							typeName = this.getColumnValue(7,
									this.context).getString()
									.trim();
							this.setTypeFromName(typeName, 10);
						}
						// On server type 3, an empty name in column 4 is reported as RETURN_TYPE;
						// any other name continues through the parameter block.
						if ((index == 4) && (DB2Settings.serverType == 3)) {
							DB2ColumnValue remarks = this.getColumnValue(
									index, this.context);
							if (remarks.getString().length() == 0) {
								columnValue = this.owner.baseConnection
									.newString();
								columnValue.setString("RETURN_TYPE");
								break resolved;
							}
							break parameterColumns;
						} else if (index == 5) {
							String str = this.getColumnValue(
									index, this.context).getString().trim();
							if (str.equalsIgnoreCase("P")) {
								columnValue = this.owner.baseConnection
										.newInt();
								columnValue.setInt(1);
								this.paramKind = 1;
							} else if (str.equalsIgnoreCase("C")) {
								columnValue = this.owner.baseConnection
										.newInt();
								columnValue.setInt(4);
								this.paramKind = 4;
							} else if (str.equalsIgnoreCase("R")) {
								columnValue = this.owner.baseConnection
										.newInt();
								if (DB2Settings.serverType == 8) {
									String rowType = this.getColumnValue(
											18, this.context).getString();
									if (rowType.equalsIgnoreCase("T")) {
										columnValue.setInt(5);
										this.paramKind = 5;
									}
									else {
										columnValue.setInt(4);
										this.paramKind = 4;
									}
								} else {
									columnValue.setInt(5);
								}
							}
							break resolved;
						}
						else if ((index == 15)
								&& (DB2Settings.serverType == 8)) {
							// For a RETURN_TYPE row, column 15 is 0. When paramKind is 5, the
							// position is made relative by subtracting column 19. For example,
							// position 3 with start 1 gives 2.
							if (this.getColumnValue(4, this.context)
									.getString().compareTo(
											"RETURN_TYPE") == 0) {
								columnValue = this.owner.baseConnection
										.newInt();
								columnValue.setInt(0);
								break resolved;
							}
							if (this.paramKind == 5) {
								int start = this.getColumnValue(
										19, this.context).getInt();
								columnValue = this.owner.baseConnection
										.newInt();
								columnValue
										.setInt(this
												.getColumnValue(index, this.context)
												.getInt()
												- start);
							}
						}
						break parameterColumns;
					default:
						break resolved;
					}
					// shared handling for the remaining catalog modes
					DB2ColumnValue remarks = this
							.getColumnValue(index, this.context);
					if ((index == 1) || (index == 5)) {
						if (remarks.isNull()) {
							columnValue = this.owner.baseConnection
									.newString();
							columnValue
									.setString(((DB2Statement) this.owner).connection.userName
											.toUpperCase());
						}
					}
					if ((index == 2) || (index == 6) || (index == 3)) {
						if (!remarks.isNull()) {
							String str = remarks.getString().trim();
							columnValue = this.owner.baseConnection
									.newString();
							columnValue.setString(str);
						}
					}
					if ((index == 10) || (index == 11)) {
						if (remarks.isNull()) {
							columnValue = this.owner.baseConnection
									.newInt();
							columnValue.setInt(3);
						}
					}
					if (index == 14) {
						if (remarks.isNull()) {
							columnValue = this.owner.baseConnection
									.newInt();
							columnValue.setInt(7);
						}
					}
					// On server type 8, column 11 is rebuilt from its letter: "A" becomes 3, "C"
					// becomes 0, "N" becomes 2, "R" becomes 1, and anything else becomes 3. This
					// happens when extended metadata is off, for statement type 12 under strict
					// mode, or for statement type 10.
					if ((index == 11) && (DB2Settings.serverType == 8)) {
						if ((DB2Settings.extendedMeta == false)
								|| ((DB2Settings.strictMode == true) && stmtType == 12)
								|| stmtType == 10) {
							columnValue = this.owner.baseConnection
									.newInt();
							if (remarks.getString().equals("A")) {
								columnValue.setInt(3);
							} else if (remarks.getString().equals(
									"C")) {
								columnValue.setInt(0);
							} else if (remarks.getString().equals(
									"N")) {
								columnValue.setInt(2);
							} else if (remarks.getString().equals(
									"R")) {
								columnValue.setInt(1);
							} else {
								columnValue.setInt(3);
							}
						}
					}
					break resolved;
				}
				// parameter columns of procedures and functions
				if (localPrepareFetch == true) {
					typeName = this.getColumnValue(7,
							this.context).getString()
							.trim();
					this.setTypeFromName(typeName, 10);
				}
				// When procedure catalogs are omitted, column 1 returns a null string at once,
				// before any other handling.
				if ((index == 1) && (DB2Settings.omitsProcedureCatalog() == true)) {
					DB2ColumnValue catalog = this.owner.baseConnection
							.newString();
					catalog.setNull();
					return catalog;
				}
				if (index == 2) {
					DB2ColumnValue remarks = this
							.getColumnValue(index, this.context);
					if (!remarks.isNull()) {
						String str = remarks.getString().trim();
						columnValue = this.owner.baseConnection
								.newString();
						columnValue.setString(str);
					}
				}
				if ((index == 4) || (index == 7)) {
					DB2ColumnValue remarks = this
							.getColumnValue(index, this.context);
					if (!remarks.isNull()) {
						String str = remarks.getString().trim();
						columnValue = this.owner.baseConnection
										.newString();
						columnValue.setString(str);
					}
				}
				if (index == 6) {
					columnValue = DB2Settings.typeInfo.newInt();
					columnValue.setInt(sqlType);
				}
				// Columns 8 and 9 share one size: the length from setTypeFromName, or fixed sizes
				// on server type 3, such as 26 for TIMESTAMP or 53 for DOUBLE.
				if ((index == 8) || (index == 9)) {
					if (localLength != -1) {
						columnValue = DB2Settings.typeInfo.newInt();
						columnValue.setInt(localLength);
					} else {
						if (DB2Settings.serverType == 3) {
							if (typeName.indexOf("INTEGER") == 0) {
								columnValue = DB2Settings.typeInfo.newInt();
								columnValue.setInt(10);
							}
							else if (typeName.indexOf("SMALLINT") == 0) {
								columnValue = DB2Settings.typeInfo.newInt();
								columnValue.setInt(5);
							}
							else if (typeName.indexOf("TIME") == 0) {
								columnValue = DB2Settings.typeInfo.newInt();
								columnValue.setInt(8);
							}
							else if (typeName.indexOf("DATE") == 0) {
								columnValue = DB2Settings.typeInfo.newInt();
								columnValue.setInt(10);
							}
							else if (typeName.indexOf("TIMESTAMP") == 0) {
								columnValue = DB2Settings.typeInfo.newInt();
								columnValue.setInt(26);
							}
							else if (typeName.indexOf("DOUBLE") == 0) {
								columnValue = DB2Settings.typeInfo.newInt();
								columnValue.setInt(53);
							}
							else if (typeName.indexOf("REAL") == 0) {
								columnValue = DB2Settings.typeInfo.newInt();
								columnValue.setInt(24);
							}
						}	
					}

				}

				if ((index == 11) && (DB2Settings.serverType == 3)
						&& (typeName.indexOf("DOUBLE") == 0 || typeName.indexOf("REAL") == 0)) {
					columnValue = DB2Settings.typeInfo.newInt();
					columnValue.setInt(2);
				}
				if ((index == 10) && (localScale != -1)) {
					columnValue = DB2Settings.typeInfo.newInt();
					columnValue.setInt(localScale);
				}
				// On server type 8, the parameter mode text maps IN to 1, INOUT to 2, OUT to 4,
				// and anything else to 0.
				if ((DB2Settings.serverType == 8)
						&& (index == 5)) {
					columnValue = this.owner.baseConnection
							.newInt();
					DB2ColumnValue procType = this
							.getColumnValue(index, this.context);
					if (procType.getString().equalsIgnoreCase(
							"IN")) {
						columnValue.setInt(1);
					} else if (procType.getString()
							.equalsIgnoreCase("INOUT")) {
						columnValue.setInt(2);
					} else if (procType.getString()
							.equalsIgnoreCase("OUT")) {
						columnValue.setInt(4);
					} else {
						columnValue.setInt(0);
					}
				}
				// On server type 8, the nullability text maps NO to 0, YES to 1, and anything else
				// to 2.
				if ((DB2Settings.serverType == 8)
						&& (index == 12)) {
					columnValue = this.owner.baseConnection
							.newInt();
					DB2ColumnValue nullOptions = this
							.getColumnValue(index, this.context);
					if (nullOptions.getString()
							.equalsIgnoreCase("NO")) {
						columnValue.setInt(0);
					} else if (nullOptions.getString()
							.equalsIgnoreCase("YES")) {
						columnValue.setInt(1);
					} else {
						columnValue.setInt(2);
					}
				}
				// Null or empty remarks are both reported as SQL null; non-empty remarks fall
				// through to the server's value.
				if (index == 14) {
					String remarks = this.getColumnValue(
							index, this.context).getString();

					if (remarks == null) {
						columnValue = this.owner.baseConnection.newString();
						columnValue.setNull();
					} else if (remarks.length() == 0) {
						columnValue = this.owner.baseConnection.newString();
						columnValue.setNull();
					}

				}
				break resolved;
			}
			// catalog and schema columns only
			if ((index == 1) && (DB2Settings.omitsCatalog() == true)) {
				columnValue = this.owner.baseConnection
						.newString();
				columnValue.setNull();
			}
			if (index == 2) {
				DB2ColumnValue remarks = this
						.getColumnValue(index, this.context);
				if (!remarks.isNull()) {
					String str = remarks.getString().trim();
					columnValue = this.owner.baseConnection
							.newString();
					columnValue.setString(str);
				}
			}
		}
		// Any column that no branch built is returned as the server sent it.
		if (columnValue == null) {
			columnValue = this.getColumnValue(index,
					this.context);
		}
		return columnValue;
	}

	/** The server's value of a column of the current row, to read or to hand on. */
	private DB2ColumnValue getColumnValue(int index, ReplyListener context) throws SQLException {
		// Each call wraps the cached value in a new DB2ColumnValue, so the same column can be read
		// several times within one fetch.
		return new DB2ColumnValue(this.request.getCachedValue(index, context));
	}

	/**
	 * Callers store the name in typeName before calling; only the TIMESTMP and TIMESTZ prefixes
	 * are read from fullTypeName, and all later tests read the field. indexTN is the server column
	 * that holds the fraction-digit count. Length and scale are reset to -1 first, so callers fall
	 * back to server values unless a timestamp sets them.
	 */
	final void setTypeFromName(String fullTypeName, int indexTN)
			throws SQLException {
		localLength = -1;
		localScale = -1;

		if (fullTypeName.indexOf("TIMESTMP") == 0) {
			typeName = "TIMESTAMP";
		} else if (fullTypeName.indexOf("TIMESTZ") == 0) {
			typeName = "TIMESTAMP WITH TIME ZONE";
		}
		// timestamps take their length and scale from the fractional second digits
		if (typeName.equals("TIMESTAMP")) {
			// Worked examples for servers other than type 8 at version 10 or later: 6 digits give
			// TIMESTAMP with length 26 and scale 6; 0 digits give length 19 and scale 0; 12 digits
			// give VARCHAR with length 32 and scale 0. Other servers always get length 26 and
			// scale 6.
			if (DB2Settings.serverType != 8
					&& DB2Settings.serverVersion >= 10) {
				int decDigitsTS = this
						.getColumnValue(indexTN, this.context).getInt();
				// capacity = decimal digit + 20 (YYYY-MM-DD-HH.MM.SS.)
				if (decDigitsTS > 9) {
					sqlType = Types.VARCHAR;
					localLength = 20 + decDigitsTS;
					localScale = 0;
				} else {
					sqlType = Types.TIMESTAMP;
					if (decDigitsTS == 0)
						localLength = 19;
					else
						localLength = 20 + decDigitsTS;
					localScale = decDigitsTS;
				}
			} else {
				sqlType = Types.TIMESTAMP;
				localLength = 26;
				localScale = 6;
			}

		} 
		else if (typeName.equals("TIMESTAMP WITH TIME ZONE")) {
			int decDigitsTS =
			(this
					.getColumnValue(indexTN, this.context))
					.getInt();
			// With time zone, 0 digits give length 25, and 6 digits give length 32. When
			// fractional seconds are off or there are more than 9 digits, the type is VARCHAR with
			// scale 0; otherwise it is TIMESTAMP, with the digit count as the scale.
			if ( (((DB2ImplConnection)this.owner.baseConnection).fractionalSeconds == false) || (decDigitsTS > 9)) {
				sqlType = Types.VARCHAR;
				if (decDigitsTS == 0)
					localLength = 25; 
				else
					localLength = 26 + decDigitsTS;
				localScale = 0;
			}
			else {
				sqlType = Types.TIMESTAMP;
				if (decDigitsTS == 0)
					localLength = 25;
				else 
					localLength = 26 + decDigitsTS;
				localScale = decDigitsTS;
			}
		} else {
			// Every other name gets its JDBC type from the request's type lookup; length and scale
			// stay -1.
			sqlType = request.messages.lookupType(typeName);
		}
	}
}
