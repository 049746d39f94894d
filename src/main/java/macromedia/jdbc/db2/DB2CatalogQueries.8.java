package macromedia.jdbc.db2;
import java.sql.DatabaseMetaData;

import macromedia.jdbc.db2base.DB2ArgumentSource;
import macromedia.jdbc.db2base.DB2MetadataContext;

public class DB2CatalogQueries
{
	/**
	 * The catalog name reported in the result rows.
	 */
	public String catalogName = null;

	static public String unionAll = " UNION ALL ";

	/**
	 * The schema that qualifies all catalog tables.
	 */
	private String schemaName;


  	public String buildPrimaryKeysQuery(DB2ArgumentSource aMetaData,
                                        DB2MetadataContext ctx)
	{
		String s;
		ctx.prepare();

		String catalog;
		catalog = (String) aMetaData.getArgument(1); // colArgCatalogName
		// A catalog argument that does not match this connection's catalog yields null and no
		// query; a null catalog argument means no restriction. The argument source is reset on
		// both paths.
		if (catalog != null && !matchesCatalog(catalog)) {
			aMetaData.reset();
			return null;
		}
		// The reported catalog is always this.catalogName, not the caller's argument, so rows show
		// one catalog name whatever case or form the caller gave.
		catalog = catalogName;


		String kColList[] = {" AND IT.TBCREATOR ", " AND IT.TBNAME "};
		String sArgs[] = getParameterValues(aMetaData, 2, 3);
		int sIndex[] = {2, 3}; //colArgSchemaPattern, colArgTableName

		// The catalog name and schemaName are joined into the SQL text as they are; a quote inside
		// catalogName would end the literal early.
		s = "SELECT DISTINCT " +
		  '\'' + catalog + "', " +
		  "IT.TBCREATOR, IT.TBNAME, " +
		  "KT.COLNAME, KT.COLSEQ, " +
		  "IT.NAME" +
		  " FROM " + schemaName + ".SYSKEYS KT, " +
		  schemaName + ".SYSINDEXES IT" +
		  " WHERE IT.UNIQUERULE = 'P' AND IT.CREATOR = KT.IXCREATOR AND KT.IXNAME = IT.NAME";

				 s += buildWhereClause(aMetaData, kColList, sArgs, sIndex);
		// Position 4 is KT.COLNAME, so the rows are sorted by column name.
		s	+= " ORDER BY 4 FOR FETCH ONLY";
		aMetaData.reset();
		return s;
	}

	// Builds the query for getExportedKeys
	public String buildExportedKeysQuery(DB2ArgumentSource aMetaData,
                                         DB2MetadataContext ctx)
	{
		String s1;
		ctx.prepare();

		String catalog;
		catalog = (String) aMetaData.getArgument(1); // colArgCatalogName
		if (catalog != null && !matchesCatalog(catalog)) {
			aMetaData.reset();
			return null;
		}
		catalog = catalogName;

		String KCols[] = {" AND RT.REFTBCREATOR ", " AND RT.REFTBNAME "};

		String sArgs[] = getParameterValues(aMetaData, 2, 3);
		int sIndex[] = {2, 3}; //colArgSchemaPattern, colArgTableName

		// The four SELECTs below differ only in the DELETERULE they match ('A', 'C', 'N', 'R') and
		// the JDBC delete rule constant they report for it. A relationship whose delete rule is
		// none of these four letters appears in no branch.
		s1 = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeyNoAction + "," +   // DELETE_RULE
		  " RT.RELNAME, IT.NAME, " +            // fk, pk relation names
		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR" +
		  " AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'A'";
		String s2 = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeyCascade +   // DELETE_RULE
		  "," + " RT.RELNAME, IT.NAME, " +          // fk, pk relation names
		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR" +
		  " AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'C'";
		String s3 = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeySetNull +   // DELETE_RULE
		  "," + " RT.RELNAME, IT.NAME, " +          // fk, pk relation names
		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR" +
		  " AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'N'";
		String s4 = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeyRestrict +   // DELETE_RULE
		  "," + " RT.RELNAME, IT.NAME, " +          // fk, pk relation names
		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR" +
		  " AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'R'";

		// The same filter text is appended after each of the four SELECTs below, since each branch
		// of the UNION ALL needs its own WHERE conditions.
		String s6 = buildWhereClause(aMetaData, KCols, sArgs, sIndex);
		// Positions refer to the select list: 6 and 7 are the foreign key schema and table, 9 the
		// key column sequence.
		String s5 = " ORDER BY 6, 7, 9 FOR FETCH ONLY";
		aMetaData.reset();

		// ORDER BY is appended once, after the last branch, so it sorts the whole union rather
		// than the final SELECT only.
		return s1 + s6 + unionAll + s2 + s6 + unionAll + s3 + s6 + unionAll + s4 + s6+ s5;
	}

	// Builds the query for getImportedKeys; the filters apply to the foreign key table.
	public String buildImportedKeysQuery(DB2ArgumentSource aMetaData,
                                         DB2MetadataContext ctx)
	{
		String s1;
		ctx.prepare();

		String catalog;
		// Imported keys take the foreign key catalog, schema and table from arguments 5 to 7, not
		// 1 to 3.
		catalog = (String) aMetaData.getArgument(5); // colArgFKCatalogName
		if (catalog != null && !matchesCatalog(catalog)) {
			aMetaData.reset();
			return null;
		}
		catalog = catalogName;

		String kCols[] = {" AND RT.CREATOR ", " AND RT.TBNAME "};

		String sArgs[] = getParameterValues(aMetaData, 6, 7);
		int sIndex[] = {6, 7}; //colArgFKSchemaPattern, colArgFKTableName

		// These four SELECTs match the exported keys ones, with the filter applied to the
		// referencing table through RT.CREATOR and RT.TBNAME instead of the referenced table.
		s1 = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeyNoAction + "," +   // DELETE_RULE
		  " RT.RELNAME, IT.NAME, " +            // fk, pk relation names
		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR" +
		  " AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'A'";
		String s2 = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeyCascade +   // DELETE_RULE
		  "," + " RT.RELNAME, IT.NAME, " +          // fk, pk relation names
		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR" +
		  " AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'C'";
		String s3 = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeySetNull +   // DELETE_RULE
		  "," + " RT.RELNAME, IT.NAME, " +          // fk, pk relation names
		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR" +
		  " AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'N'";
		String s4 = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeyRestrict +   // DELETE_RULE
		  "," + " RT.RELNAME, IT.NAME, " +          // fk, pk relation names

		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR" +
		  " AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'R'";

		String s6 = buildWhereClause(aMetaData, kCols, sArgs, sIndex);
		// Positions 2, 3 and 9 are the primary key schema, primary key table and key column
		// sequence, so imported keys are grouped by the table they refer to.
		String s5 = " ORDER BY 2, 3, 9 FOR FETCH ONLY";
		aMetaData.reset();

		return s1 + s6 + unionAll + s2 + s6 + unionAll + s3 + s6 + unionAll + s4 + s6 + s5;
	}

	public String buildCrossReferenceQuery(DB2ArgumentSource aMetaData,
                                           DB2MetadataContext ctx)
	{
		String s;
		ctx.prepare();

		String catalog;
		catalog = (String) aMetaData.getArgument(1); // colArgCatalogName
		String fkCatalog = (String) aMetaData.getArgument(5); // colArgFKCatalogName

		// Unlike the primary key catalog, the foreign key catalog is checked even when null, so a
		// null argument 5 passes only if matchesCatalog accepts null.
		if ((catalog != null && !matchesCatalog(catalog)) ||
		  !matchesCatalog(fkCatalog)) {
			aMetaData.reset();
			return null;
		}
		catalog = catalogName;


		// Filters on the primary key table, then on the foreign key table
		String kCols[] = {"", " AND RT.REFTBCREATOR ", " AND RT.REFTBNAME ", "", " AND RT.CREATOR ", " AND RT.TBNAME "};

		// Both bounds are 0 because this query filters on four arguments spread over two tables;
		// the values are looked up through sIndex instead.
		String[] sArgs = getParameterValues(aMetaData, 0, 0);
		// Each entry gives the argument index for the kCols entry at the same position; -1 pairs
		// with an empty kCols entry so the catalog slots add no filter. Keep the two arrays the
		// same length and aligned.
		int[] sIndex = {-1, 2, 3, -1, 6, 7}; //colArgSchemaPattern, colArgTableName, colArgFKSchemaPattern, colArgFKTableName

		s = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
 		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeyNoAction + "," +   // DELETE_RULE
		  " RT.RELNAME, IT.NAME, " +            // fk, pk relation names
		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR " +
		  "AND FT.TBNAME = RT.TBNAME AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'A'";

		String s2 = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeyCascade +   // DELETE_RULE
		  "," + " RT.RELNAME, IT.NAME, " +          // fk, pk relation names
		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR " +
		  "AND FT.TBNAME = RT.TBNAME AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'C'";
		String s3 = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeySetNull +   // DELETE_RULE
		  "," + " RT.RELNAME, IT.NAME, " +          // fk, pk relation names
		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR " +
		  "AND FT.TBNAME = RT.TBNAME AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'N'";
		String s4 = "SELECT " +
		  '\'' + catalog + "', " +  // Primary key catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +          // Primary key table schema and name
		  "PT.COLNAME," +                       // Primary key column name
		  " '" + catalog + "', FT.CREATOR, FT.TBNAME," + // Foreign key catalog, schema and table name
		  " FT.COLNAME, FT.COLSEQ," +                    // Foreign key column name and sequence
		  (int)DatabaseMetaData.importedKeyNoAction +      		  // UPDATE_RULE
		  ", " + (int)DatabaseMetaData.importedKeyRestrict +   // DELETE_RULE
		  "," + " RT.RELNAME, IT.NAME, " +          // fk, pk relation names

		  7 +    // DEFERRABILITY
		  " FROM " + schemaName + ".SYSINDEXES IT, " +
		  schemaName + ".SYSKEYS PT, " +
		  schemaName + ".SYSRELS RT, " +
		  schemaName + ".SYSFOREIGNKEYS FT" +
		  " WHERE IT.UNIQUERULE = 'P'" +
		  " AND IT.CREATOR = PT.IXCREATOR AND IT.NAME = PT.IXNAME" +
		  " AND IT.TBNAME = RT.REFTBNAME AND IT.TBCREATOR = RT.REFTBCREATOR" +
		  " AND FT.RELNAME = RT.RELNAME AND FT.CREATOR = RT.CREATOR " +
		  "AND FT.TBNAME = RT.TBNAME AND PT.COLSEQ = FT.COLSEQ" +
		  " AND RT.DELETERULE = 'R'";

		String s6 = buildWhereClause(aMetaData, kCols, sArgs, sIndex);
		String s5 = " ORDER BY 6, 7, 9 FOR FETCH ONLY";
		aMetaData.reset();

		return s + s6 + unionAll + s2 + s6 + unionAll + s3 + s6 + unionAll + s4 + s6 + s5;

	}


	public String buildIndexInfoQuery(DB2ArgumentSource aMetaData,
                                      DB2MetadataContext ctx)
	{
		String s1;
		ctx.prepare();

		String catalog;
		catalog = (String) aMetaData.getArgument(1); // colArgCatalogName
		if (catalog != null && !matchesCatalog(catalog)) {
			aMetaData.reset();
			return null;
		}
		catalog = this.catalogName;


		String kColList[] = {" AND IT.CREATOR ", " AND IT.TBNAME "};
		String tCol[] = {" AND CREATOR ", " AND NAME "};
		String sArgs[] = getParameterValues(aMetaData, 2, 3);
		int sIndex[] = {2, 3}; //colArgSchemaPattern, colArgTableName

		Boolean aBoolean = (Boolean)aMetaData.getArgument(4); // colArgUnique
		// aBoolean is unboxed without a null check, so argument 4 must not be null.
		boolean unique = Boolean.valueOf(aBoolean.booleanValue()).booleanValue();

		String indexType = "' '";


		// Clustered indexes
		String s = "SELECT " +
		  '\'' + catalog + "', " +                      // catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +                 // table schema and name
		  "CASE IT.UNIQUERULE WHEN 'D' THEN 1 WHEN '1' THEN 0 WHEN '0' THEN 0 ELSE 0 END CASE," + // non-unique flag
		  " " + indexType + ", IT.NAME, "  +             // index qualifier, index name
		  DatabaseMetaData.tableIndexClustered +  // index type
		  "," + " KT.COLSEQ, KT.COLNAME, KT.ORDERING, IT.COLCOUNT, 0, ' '" + // key column sequence, name, sort
		  " FROM " + schemaName + ".SYSKEYS KT, " +                         // no filter condition
		  schemaName + ".SYSINDEXES IT WHERE KT.IXNAME = IT.NAME" +
		  " AND KT.IXCREATOR = IT.CREATOR AND " +
		  "IT.CLUSTERED = 'Y'";                            // Clustered

		// Unique clustered indexes
		String s2 = "SELECT " +
		  '\'' + catalog + "', " +                      // catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +                 // table schema and name
		  "CASE IT.UNIQUERULE WHEN 'D' THEN 1 WHEN '1' THEN 0 WHEN '0' THEN 0 ELSE 0 END CASE," + // non-unique flag
		  " " + indexType + ", IT.NAME, "  +             // index qualifier, index name
		  DatabaseMetaData.tableIndexClustered +  // index type
		  "," + " KT.COLSEQ, KT.COLNAME, KT.ORDERING, IT.COLCOUNT, 0, ' '" + // key column sequence, name, sort
		  " FROM " + schemaName + ".SYSKEYS KT, " +                         // no filter condition
		  schemaName + ".SYSINDEXES IT WHERE KT.IXNAME = IT.NAME" +
		  " AND KT.IXCREATOR = IT.CREATOR AND " +
		  "IT.CLUSTERED = 'Y' AND IT.UNIQUERULE <> 'D'";   // Clustered and unique


		// Other indexes
		String s3 = "SELECT " +
		  '\'' + catalog + "', " +                      // catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +                 // table schema and name
		  "CASE IT.UNIQUERULE WHEN 'D' THEN 1 WHEN '1' THEN 0 WHEN '0' THEN 0 ELSE 0 END CASE," + // non-unique flag
		  " " + indexType + ", IT.NAME, "  +             // index qualifier, index name
		  DatabaseMetaData.tableIndexOther +  // index type
		  "," + " KT.COLSEQ, KT.COLNAME, KT.ORDERING, IT.COLCOUNT, 0, ' '" + // key column sequence, name, sort
		  " FROM " + schemaName + ".SYSKEYS KT, " +                         // no filter condition
		  schemaName + ".SYSINDEXES IT WHERE KT.IXNAME = IT.NAME" +
		  " AND KT.IXCREATOR = IT.CREATOR AND " +
		  "IT.CLUSTERED <> 'Y'";                          // Not Clustered


		// Other unique indexes
		String s4 = "SELECT " +
		  '\'' + catalog + "', " +                      // catalog name
		  "IT.TBCREATOR, IT.TBNAME, " +                 // table schema and name
		  "CASE IT.UNIQUERULE WHEN 'D' THEN 1 WHEN '1' THEN 0 WHEN '0' THEN 0 ELSE 0 END CASE," + // non-unique flag
		  " " + indexType + ", IT.NAME, "  +             // index qualifier, index name
		  DatabaseMetaData.tableIndexOther +  // index type
		  "," + " KT.COLSEQ, KT.COLNAME, KT.ORDERING, IT.COLCOUNT, 0, ' '" + // key column sequence, name, sort
		  " FROM " + schemaName + ".SYSKEYS KT, " +                         // no filter condition
		  schemaName + ".SYSINDEXES IT WHERE KT.IXNAME = IT.NAME" +
		  " AND KT.IXCREATOR = IT.CREATOR AND " +
		  "IT.CLUSTERED <> 'Y' AND IT.UNIQUERULE <> 'D'";   // Not Clustered and unique



		// One table statistics row per table
		String s5 = "SELECT " +
		  '\'' + catalog + "', " +
		  "CREATOR, NAME, " +
		  "0,"                                 + " NULLIF('',''), NULLIF('',''), " +
		  DatabaseMetaData.tableIndexStatistic +  "," +
		  " 0, NULLIF('',''), NULLIF('',''), 0, 0, NULLIF('','')" +
		  " FROM " + schemaName + ".SYSTABLES" +
		  " WHERE NAME <> ' '";
		// s1 is always set by one of the two branches below, because unique is either true or
		// false.
		s1 = null;

		String s6 = buildWhereClause(aMetaData, kColList, sArgs, sIndex);
		// The statistics row reads SYSTABLES directly, so it uses its own column names (CREATOR,
		// NAME) with the same argument values as the index filters.
		String s9 = buildWhereClause(aMetaData, tCol, sArgs, sIndex);
		// Position 4 is the non-unique flag, 7 the index type, 6 the index name and 8 the key
		// column sequence.
		String s7 = " ORDER BY 4, 7, 6, 8 FOR FETCH ONLY";

		StringBuilder url;
		url  = new StringBuilder();
		aMetaData.reset();
		// When unique is true, only the branches that exclude UNIQUERULE 'D' are used. Otherwise
		// every clustered and non-clustered index is returned. In both cases one statistics row
		// per table is appended.
		if (unique == true) {
			s1 = s2 + s6 + unionAll + s4 + s6 + unionAll + s5 + s9;
		}
		else if (unique == false) {
			s1 = s + s6 + unionAll + s3 + s6 + unionAll + s5 + s9;
		}
		s1 += s7;

		return s1;
	}



}
