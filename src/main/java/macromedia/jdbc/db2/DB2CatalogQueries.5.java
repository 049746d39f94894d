package macromedia.jdbc.db2;
import java.sql.DatabaseMetaData;

import macromedia.jdbc.db2base.DB2ArgumentSource;
import macromedia.jdbc.db2base.DB2MetadataOptions;

/**
 * Builds the DB2 catalog SQL text for the metadata calls. Each method reads its arguments from a
 * DB2ArgumentSource, releases it, and returns the SQL string, or null when the requested catalog
 * does not match.
 */
public class DB2CatalogQueries {

  /**
   * The current catalog name, written as a literal into result rows and compared with the catalog
   * argument.
   */
  public String catalogName = null; // current catalog name

  private String schemaName;

  private String owner;

  private String authId;

  private Short charType = null;

  private Short cachedShort = null;

  private Short deleteRule = null;

  /**
   * This separator is shared by every instance, and because it is public it can be reassigned.
   */
  public static String unionAll = " UNION ALL ";

  public String getTablePrivileges2(final DB2ArgumentSource parms, final DB2MetadataOptions opts) {

    opts.validate();

    final String catalog = (String) parms.getArgument(1);
    // A catalog other than the current one makes the method return null instead of SQL. The
    // arguments are released on this path too, so every exit releases them.
    if (catalog != null && !matchesCatalog(catalog)) {
      parms.release();
      return null;
    }

    // The catalog name goes into each SELECT as a string literal, so it is returned as the first
    // column of every row.
    final String cataName = catalogName;

    // get schema and table qualifier filters
    final String[] filters = {
      " AND TABSCHEMA ", " AND TABNAME "};
    // The argument indices line up with the filters array: argument 2 filters TABSCHEMA and
    // argument 3 filters TABNAME.
    final String filter = buildFilter(parms, filters,
                              getParameterValues(parms, 2, 3),
                              new int[] {2, 3});

    // All arguments are read into locals before release; the SQL below uses only those locals and
    // the fields.
    parms.release();

    // Define SELECTS for each privilege join-ed with UNIONs
    // Returns TABLE_CAT,TABLE_SCHEM,TABLE_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE
    final String s1 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE," + "' ',' ' FROM " + schemaName + ".TABAUTH" +
       " WHERE LENGTH(TABNAME) > 0";
    // Each privilege gets two SELECTs. The YES row needs both the privilege flag and CONTROLAUTH
    // to contain 'Y'; the NO row needs the flag to contain 'G' and CONTROLAUTH to contain 'N'.
    // Rows matching neither pattern are not returned for that privilege.
    final String s2 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'ALTER','YES' FROM " + schemaName + ".TABAUTH" +
       " WHERE ALTERAUTH LIKE '%Y%' AND CONTROLAUTH LIKE '%Y%'";
    final String s3 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'ALTER','NO' FROM " + schemaName + ".TABAUTH" +
       " WHERE ALTERAUTH LIKE '%G%' AND CONTROLAUTH LIKE '%N%'";
    final String s4 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'DELETE','YES' FROM " + schemaName + ".TABAUTH" +
       " WHERE DELETEAUTH LIKE '%Y%' AND CONTROLAUTH LIKE '%Y%'";
    final String s5 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'DELETE','NO' FROM " + schemaName + ".TABAUTH" +
       " WHERE DELETEAUTH LIKE '%G%' AND CONTROLAUTH LIKE '%N%'";
    final String s6 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'INDEX','YES' FROM " + schemaName + ".TABAUTH" +
       " WHERE INDEXAUTH LIKE '%Y%' AND CONTROLAUTH LIKE '%Y%'";
    final String s7 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'INDEX','NO' FROM " + schemaName + ".TABAUTH" +
       " WHERE INDEXAUTH LIKE '%G%' AND CONTROLAUTH LIKE '%N%'";
    final String s8 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'INSERT','YES' FROM " + schemaName + ".TABAUTH" +
       " WHERE INSERTAUTH LIKE '%Y%' AND CONTROLAUTH LIKE '%Y%'";
    final String s9 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'INSERT','NO' FROM " + schemaName + ".TABAUTH" +
       " WHERE INSERTAUTH LIKE '%G%' AND CONTROLAUTH LIKE '%N%'";
    final String s10 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'REFERENCE','YES' FROM " + schemaName + ".TABAUTH" +
       " WHERE REFAUTH LIKE '%Y%' AND CONTROLAUTH LIKE '%Y%'";
    final String s11 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'REFERENCE','NO' FROM " + schemaName + ".TABAUTH" +
       " WHERE REFAUTH LIKE '%G%' AND CONTROLAUTH LIKE '%N%'";
    final String s12 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'SELECT','YES' FROM " + schemaName + ".TABAUTH" +
       " WHERE SELECTAUTH LIKE '%Y%' AND CONTROLAUTH LIKE '%Y%'";
    final String s13 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'SELECT','NO' FROM " + schemaName + ".TABAUTH" +
       " WHERE SELECTAUTH LIKE '%G%' AND CONTROLAUTH LIKE '%N%'";
    final String s14 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'UPDATE','YES' FROM " + schemaName + ".TABAUTH" +
       " WHERE UPDATEAUTH LIKE '%Y%' AND CONTROLAUTH LIKE '%Y%'";
    final String s15 = "SELECT '" + cataName + "',TABSCHEMA,TABNAME," +
       "GRANTOR,GRANTEE,'UPDATE','NO' FROM " + schemaName + ".TABAUTH" +
       " WHERE UPDATEAUTH LIKE '%G%' AND CONTROLAUTH LIKE '%N%'";

    // Sort columns are given by position because the union branches have no shared column names.
    // Here 2, 3 and 6 are TABSCHEMA, TABNAME and the privilege literal. FOR FETCH ONLY marks the
    // cursor read-only.
    final String order = " ORDER BY 2, 3, 6 FOR FETCH ONLY";

    // Only the first two branches are joined with UNION, so duplicates are removed there; the rest
    // use UNION ALL. The filter is appended after every SELECT because each branch has its own
    // WHERE clause, and the ORDER BY at the end applies to the whole union.
    return s1 + filter + " UNION " + s2 + filter + unionAll + s3 +
              filter + unionAll + s4 + filter + unionAll + s5 +
              filter + unionAll + s6 + filter + unionAll + s7 +
              filter + unionAll + s8 + filter + unionAll + s9 +
              filter + unionAll + s10 + filter + unionAll + s11 +
              filter + unionAll + s12 + filter + unionAll + s13 +
              filter + unionAll + s14 + filter + unionAll + s15 + order;
  }

  public String getBestRowIdentifier2(final DB2ArgumentSource parms, DB2MetadataOptions opts) {

    opts.validate();

    final String[] filters = {
      " AND CT.TABSCHEMA ", " AND CT.TABNAME "};
    final String filter = buildFilter(parms, filters,
                                  getParameterValues(parms, 10, 11),
                                  new int[] {10, 11});
    // Order by scope
    final String order = " ORDER BY 1 FOR FETCH ONLY";
    String s = null;

    // Argument 12 must be a Boolean; any other type fails the cast, and null fails the unboxing.
    final boolean nullable = ((Boolean) parms.getArgument(12)).booleanValue();

    final String cat = (String) parms.getArgument(9);

                                    // scope |COLUMN_NAME |DATA_TYPE |Type Name| PRECISION LENGTH SCALE Psedo_Column= Not-Pseudo
    final String scriptPart1 = "SELECT 2, CT.COLNAME, 0, CT.TYPENAME, CT.LENGTH, 0, CT.SCALE, 1 FROM  " + schemaName + ".COLUMNS CT, " + "SYSCAT.INDEXES IT, SYSCAT.INDEXCOLUSE ICUT WHERE" + " IT.UNIQUERULE <> 'D' AND" + " IT.TABSCHEMA = CT.TABSCHEMA AND IT.TABNAME=CT.TABNAME AND " + "IT.INDNAME = ICUT.INDNAME AND CT.COLNAME = ICUT.COLNAME " ;

    final String scriptPart1a = "SELECT 2, CT.COLNAME, 0, CT.TYPENAME, CT.LENGTH, 0, CT.SCALE, 1 FROM  " + schemaName + ".COLUMNS CT, " + "SYSCAT.INDEXES IT, SYSCAT.INDEXCOLUSE ICUT WHERE" + " IT.UNIQUERULE <> 'D' AND" + " IT.TABSCHEMA = CT.TABSCHEMA AND IT.TABNAME=CT.TABNAME AND " + "IT.INDNAME = ICUT.INDNAME AND CT.COLNAME = ICUT.COLNAME" + " AND CT.NULLS = 'N'";

    // Release happens only after arguments 9 to 12 have been read and the filter built, because
    // the arguments are not read again after this point.
    parms.release();

    // When nullable is false, the CT.NULLS = 'N' clause in scriptPart1a drops nullable columns.
    // The table filter is appended in both cases.
    final String scriptPart2 = ((nullable)? (scriptPart1 + filter) : (scriptPart1a + filter));

    String filteredScript = null;

    //If catalog is not null and is not the same as current catalog name
    //return 0 rows
    if(cat!= null && catalogName.compareTo(cat)!= 0)
       filteredScript = scriptPart2 + " AND 0=1 ";
    else
       filteredScript = scriptPart2;

    s = filteredScript + order;

    return s;
  }

  public String getIdentityColumns(final DB2ArgumentSource parms, final DB2MetadataOptions opts) {

    opts.validate();

    final String catalog = (String) parms.getArgument(1);
    if (catalog != null && !matchesCatalog(catalog)) {
      parms.release();
      return null;
    }

    // Only columns with NULLS = 'N' and GENERATED = 'A' are selected. The table filter is appended
    // directly after this fixed WHERE clause.
    final String baseScript = "SELECT 0, COLNAME, 0, TYPENAME, LENGTH, 0, SCALE, 0 FROM  " + schemaName + ".COLUMNS WHERE NULLS = 'N' AND GENERATED = 'A' ";

    // get table name filter
    final String cataName = catalogName;
    final String[] filters = {
      " AND TABSCHEMA ", " AND TABNAME "};
    // The schema and table patterns here come from arguments 10 and 11.
    final String filter = buildFilter(parms, filters,
                                 getParameterValues(parms, 10, 11),
                                 new int[] {10, 11});

    parms.release();

    return baseScript + filter;
  }

  public String getPrimaryKeys2(final DB2ArgumentSource parms, DB2MetadataOptions opts) {

    opts.validate();

    final String catalog = (String) parms.getArgument(1);
    if (catalog != null && !matchesCatalog(catalog)) {
      parms.release();
      return null;
    }

    final String cataName = catalogName;

    // Get table name filter
    final String[] filters = {
      " AND IT.TABSCHEMA ", " AND IT.TABNAME "};
    // Argument 2 filters IT.TABSCHEMA and argument 3 filters IT.TABNAME.
    final String filter = buildFilter(parms, filters,
                                 getParameterValues(parms, 2, 3),
                                 new int[] {2, 3});

    // UNIQUERULE = P is to make sure that only primary key will be selected
    final String baseScript = "SELECT DISTINCT '" + cataName + "', IT.TABSCHEMA, IT.TABNAME, KT.COLNAME, " + "KT.COLSEQ, IT.INDNAME" + " FROM " + schemaName + ".INDEXCOLUSE KT, " + schemaName + ".INDEXES IT" + " WHERE IT.UNIQUERULE = 'P' AND IT.INDSCHEMA = KT.INDSCHEMA AND " + "KT.INDNAME = IT.INDNAME";

    // Position 4 is KT.COLNAME, so key columns come back in name order, not by COLSEQ.
    final String order = " ORDER BY 4 FOR FETCH ONLY";

    parms.release();

    return baseScript + filter + order;
  }


  // Returns the imported keys, one SELECT per delete rule joined with UNION ALL.
  public String getImportedKeys2(final DB2ArgumentSource parms, final DB2MetadataOptions opts) {

    opts.validate();

    final String catalog = (String) parms.getArgument(1);
    if (catalog != null && !matchesCatalog(catalog)) {
      parms.release();
      return null;
    }

    final String cataName = catalogName;

    // get filter for definer and table name
    final String[] filters = {
      " AND IT.DEFINER ", " AND IT.TABNAME "};
    // Argument 2 is matched against IT.DEFINER and argument 3 against IT.TABNAME.
    final String filter = buildFilter(parms, filters,
                                 getParameterValues(parms, 2, 3),
                                 new int[] {2, 3});

    // Print the correct script according to the value of the deleterule
    final String baseScriptA = "SELECT '" + cataName + "', PT.TABSCHEMA, PT.TABNAME, PT.COLNAME," + " '" + cataName + "', FT.TABSCHEMA, FT.TABNAME, FT.COLNAME, PT.COLSEQ," + DatabaseMetaData.importedKeyNoAction + ", " + DatabaseMetaData.importedKeyNoAction   + "," + " RT.CONSTNAME, IT.INDNAME, " + DatabaseMetaData.importedKeyNotDeferrable + " FROM " + schemaName + ".REFERENCES RT, " + schemaName + ".KEYCOLUSE PT, " + schemaName + ".KEYCOLUSE FT, " + schemaName + ".INDEXES IT" + " WHERE IT.UNIQUERULE = 'P' AND IT.DEFINER = PT.TABSCHEMA AND IT.TABNAME = PT.TABNAME AND" + " PT.TABSCHEMA = RT.REFTABSCHEMA AND PT.TABNAME = RT.REFTABNAME AND" + " FT.TABSCHEMA = RT.TABSCHEMA AND FT.TABNAME = RT.TABNAME AND" + " PT.COLSEQ = FT.COLSEQ" + " AND RT.DELETERULE = 'A'";

    final String baseScriptC = "SELECT '" + cataName + "', PT.TABSCHEMA, PT.TABNAME, PT.COLNAME," + " '" + cataName + "', FT.TABSCHEMA, FT.TABNAME, FT.COLNAME, PT.COLSEQ," + DatabaseMetaData.importedKeyNoAction + ", " + DatabaseMetaData.importedKeyCascade   + "," + " RT.CONSTNAME, IT.INDNAME, " + DatabaseMetaData.importedKeyNotDeferrable + " FROM " + schemaName + ".REFERENCES RT, " + schemaName + ".KEYCOLUSE PT, " + schemaName + ".KEYCOLUSE FT, " + schemaName + ".INDEXES IT" + " WHERE IT.UNIQUERULE = 'P' AND IT.DEFINER = PT.TABSCHEMA AND IT.TABNAME = PT.TABNAME AND" + " PT.TABSCHEMA = RT.REFTABSCHEMA AND PT.TABNAME = RT.REFTABNAME AND" + " FT.TABSCHEMA = RT.TABSCHEMA AND FT.TABNAME = RT.TABNAME AND" + " PT.COLSEQ = FT.COLSEQ" + " AND RT.DELETERULE = 'C'";

    final String baseScriptN = "SELECT '" + cataName + "', PT.TABSCHEMA, PT.TABNAME, PT.COLNAME," + " '" + cataName + "', FT.TABSCHEMA, FT.TABNAME, FT.COLNAME, PT.COLSEQ," + DatabaseMetaData.importedKeyNoAction + ", " + DatabaseMetaData.importedKeySetNull  + "," + " RT.CONSTNAME, IT.INDNAME, " + DatabaseMetaData.importedKeyNotDeferrable + " FROM " + schemaName + ".REFERENCES RT, " + schemaName + ".KEYCOLUSE PT, " + schemaName + ".KEYCOLUSE FT, " + schemaName + ".INDEXES IT" + " WHERE IT.UNIQUERULE = 'P' AND IT.DEFINER = PT.TABSCHEMA AND IT.TABNAME = PT.TABNAME AND" + " PT.TABSCHEMA = RT.REFTABSCHEMA AND PT.TABNAME = RT.REFTABNAME AND" + " FT.TABSCHEMA = RT.TABSCHEMA AND FT.TABNAME = RT.TABNAME AND" + " PT.COLSEQ = FT.COLSEQ" + " AND RT.DELETERULE = 'N'";

    final String baseScriptR = "SELECT '" + cataName + "', PT.TABSCHEMA, PT.TABNAME, PT.COLNAME," + " '" + cataName + "', FT.TABSCHEMA, FT.TABNAME, FT.COLNAME, PT.COLSEQ," + DatabaseMetaData.importedKeyNoAction + ", " + DatabaseMetaData.importedKeyRestrict + "," + " RT.CONSTNAME, IT.INDNAME, " + DatabaseMetaData.importedKeyNotDeferrable + " FROM " + schemaName + ".REFERENCES RT, " + schemaName + ".KEYCOLUSE PT, " + schemaName + ".KEYCOLUSE FT, " + schemaName + ".INDEXES IT" + " WHERE IT.UNIQUERULE = 'P' AND IT.DEFINER = PT.TABSCHEMA AND IT.TABNAME = PT.TABNAME AND" + " PT.TABSCHEMA = RT.REFTABSCHEMA AND PT.TABNAME = RT.REFTABNAME AND" + " FT.TABSCHEMA = RT.TABSCHEMA AND FT.TABNAME = RT.TABNAME AND" + " PT.COLSEQ = FT.COLSEQ" + " AND RT.DELETERULE = 'R'";

    // Positions 6, 7 and 9 are FT.TABSCHEMA, FT.TABNAME and PT.COLSEQ, so rows are grouped by the
    // foreign-key table and ordered by key sequence.
    final String order = " ORDER BY 6, 7, 9 FOR FETCH ONLY";

    parms.release();

    // UNION ALL keeps duplicate rows. Rows from different branches still cannot be equal, because
    // each branch carries a different DELETE_RULE value.
    return baseScriptA + filter +
              unionAll + baseScriptC + filter +
              unionAll + baseScriptN + filter +
              unionAll + baseScriptR + filter + order;
  }

  // Returns the exported keys, one SELECT per delete rule joined with UNION.

  // UNION - eliminate duplicate values; returns distinct values
  // UNION ALL - includes all rows, including duplicates
  public String getExportedKeys2(final DB2ArgumentSource parms, final DB2MetadataOptions opts) {

    opts.validate();

    // For exported keys, the catalog is argument 5 and the schema and table patterns are arguments
    // 6 and 7.
    final String catalog = (String) parms.getArgument(5);
    if (catalog != null && !matchesCatalog(catalog)) {
      parms.release();
      return null;
    }

    final String cataName = catalogName;

    // get filter for definer and table name
    final String[] filters = {
      " AND IT.DEFINER ", " AND FT.TABNAME "};
    // Argument 7 filters FT.TABNAME, while the schema pattern is matched against IT.DEFINER.
    final String filter = buildFilter(parms, filters,
                                 getParameterValues(parms, 6, 7),
                                 new int[] {6, 7});

    // Print the correct script according to the value of the deleterule
    final String baseScriptA = "SELECT '" + cataName + "', PT.TABSCHEMA, PT.TABNAME, PT.COLNAME," + " '" + cataName + "', FT.TABSCHEMA, FT.TABNAME, FT.COLNAME, PT.COLSEQ," + DatabaseMetaData.importedKeyNoAction + ", " + DatabaseMetaData.importedKeyNoAction   + "," + " RT.CONSTNAME, IT.INDNAME, " + DatabaseMetaData.importedKeyNotDeferrable + " FROM " + schemaName + ".REFERENCES RT, " + schemaName + ".KEYCOLUSE PT, " + schemaName + ".KEYCOLUSE FT, " + schemaName + ".INDEXES IT" + " WHERE IT.UNIQUERULE = 'P' AND IT.DEFINER = PT.TABSCHEMA AND IT.TABNAME = PT.TABNAME AND" + " PT.TABSCHEMA = RT.REFTABSCHEMA AND PT.TABNAME = RT.REFTABNAME AND" + " FT.TABSCHEMA = RT.TABSCHEMA AND FT.TABNAME = RT.TABNAME AND" + " PT.COLSEQ = FT.COLSEQ" + " AND RT.DELETERULE = 'A'";

    final String baseScriptC = "SELECT '" + cataName + "', PT.TABSCHEMA, PT.TABNAME, PT.COLNAME," + " '" + cataName + "', FT.TABSCHEMA, FT.TABNAME, FT.COLNAME, PT.COLSEQ," + DatabaseMetaData.importedKeyNoAction + ", " + DatabaseMetaData.importedKeyCascade   + "," + " RT.CONSTNAME, IT.INDNAME, " + DatabaseMetaData.importedKeyNotDeferrable + " FROM " + schemaName + ".REFERENCES RT, " + schemaName + ".KEYCOLUSE PT, " + schemaName + ".KEYCOLUSE FT, " + schemaName + ".INDEXES IT" + " WHERE IT.UNIQUERULE = 'P' AND IT.DEFINER = PT.TABSCHEMA AND IT.TABNAME = PT.TABNAME AND" + " PT.TABSCHEMA = RT.REFTABSCHEMA AND PT.TABNAME = RT.REFTABNAME AND" + " FT.TABSCHEMA = RT.TABSCHEMA AND FT.TABNAME = RT.TABNAME AND" + " PT.COLSEQ = FT.COLSEQ" + " AND RT.DELETERULE = 'C'";

    final String baseScriptN = "SELECT '" + cataName + "', PT.TABSCHEMA, PT.TABNAME, PT.COLNAME," + " '" + cataName + "', FT.TABSCHEMA, FT.TABNAME, FT.COLNAME, PT.COLSEQ," + DatabaseMetaData.importedKeyNoAction + ", " + DatabaseMetaData.importedKeySetNull  + "," + " RT.CONSTNAME, IT.INDNAME, " + DatabaseMetaData.importedKeyNotDeferrable + " FROM " + schemaName + ".REFERENCES RT, " + schemaName + ".KEYCOLUSE PT, " + schemaName + ".KEYCOLUSE FT, " + schemaName + ".INDEXES IT" + " WHERE IT.UNIQUERULE = 'P' AND IT.DEFINER = PT.TABSCHEMA AND IT.TABNAME = PT.TABNAME AND" + " PT.TABSCHEMA = RT.REFTABSCHEMA AND PT.TABNAME = RT.REFTABNAME AND" + " FT.TABSCHEMA = RT.TABSCHEMA AND FT.TABNAME = RT.TABNAME AND" + " PT.COLSEQ = FT.COLSEQ" + " AND RT.DELETERULE = 'N'";

    final String baseScriptR = "SELECT '" + cataName + "', PT.TABSCHEMA, PT.TABNAME, PT.COLNAME," + " '" + cataName + "', FT.TABSCHEMA, FT.TABNAME, FT.COLNAME, PT.COLSEQ," + DatabaseMetaData.importedKeyNoAction + ", " + DatabaseMetaData.importedKeyRestrict + "," + " RT.CONSTNAME, IT.INDNAME, " + DatabaseMetaData.importedKeyNotDeferrable + " FROM " + schemaName + ".REFERENCES RT, " + schemaName + ".KEYCOLUSE PT, " + schemaName + ".KEYCOLUSE FT, " + schemaName + ".INDEXES IT" + " WHERE IT.UNIQUERULE = 'P' AND IT.DEFINER = PT.TABSCHEMA AND IT.TABNAME = PT.TABNAME AND" + " PT.TABSCHEMA = RT.REFTABSCHEMA AND PT.TABNAME = RT.REFTABNAME AND" + " FT.TABSCHEMA = RT.TABSCHEMA AND FT.TABNAME = RT.TABNAME AND" + " PT.COLSEQ = FT.COLSEQ" + " AND RT.DELETERULE = 'R'";

    // Positions 2, 3 and 9 are PT.TABSCHEMA, PT.TABNAME and PT.COLSEQ.
    final String order = " ORDER BY 2, 3, 9 FOR FETCH ONLY";

    parms.release();

    // Unlike the imported-key query, these branches are joined with UNION, so identical rows are
    // removed.
    return baseScriptA + filter +
              " UNION " + baseScriptC + filter +
              " UNION " + baseScriptN + filter +
              " UNION " + baseScriptR + filter + order;
  }
  /********************************************************/


} // end of class DB2CatalogQueries
