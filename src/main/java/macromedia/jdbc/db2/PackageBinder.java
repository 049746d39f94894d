/*
 * Creates, checks, grants and drops a fixed family of server packages, and hands out the section
 * numbers that statements use inside them. bindPackages runs once per connection: it either binds
 * the packages directly or first queries catalog tables to see whether usable ones already exist,
 * and falls back to binding when they do not. Every package name is "DDJ" + an access level +
 * "360" + a variant suffix, and createPackages, grantExecutePrivileges and dropPackages walk the
 * same level and variant lists with the same skip rules. After binding, a stack of free section
 * numbers backs acquireSection, releaseSection and restoreSections. selectPackageName and its
 * inverted form map the connection isolation level to a package name.
 */
package macromedia.jdbc.db2;

import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.EmptyStackException;
import java.util.Stack;

import macromedia.db2util.UtilException;
import macromedia.jdbc.db2.drda.DrdaAgent;
import macromedia.jdbc.db2.drda.DrdaDirectCommand;
import macromedia.jdbc.db2.drda.DrdaQueryOptions;
import macromedia.jdbc.db2base.DB2AbstractStatement;
import macromedia.jdbc.db2base.DB2QueryRequest;
import macromedia.jdbc.db2base.DrdaSqlVariable;
import macromedia.jdbc.db2base.DrdaSqlDescriptorArea;
import macromedia.jdbc.db2base.ReplyListener;

public class PackageBinder {

    private static String footprint = "$Revision: #4 $";

    /**
     * Supplies the package settings, the isolation level, the warning list and the internal
     * statements used for catalog queries.
     */
    DB2ImplConnection connection;

    /**
     * Protocol session whose server type, package version level and flags choose the catalog query
     * and the packages that are skipped.
     */
    macromedia.jdbc.db2.drda.DrdaConnection session;

    /**
     * Set by bindPackages; switched on and off around binding when the session requires an agent
     * switch.
     */
    DrdaAgent agent;

    /**
     * Set once createPackages finishes every package; bindPackages then adds warning 7095.
     */
    boolean packagesCreated;

    /**
     * Set by the serverType 8 catalog check when no row is found, and read by createPackages to
     * force the replace flag on.
     */
    boolean rebindNeeded;

    private String userName, collection, grantee, bindOption, authId, database;

    /**
     * Starts as the parsed packageSize property and is then replaced by the section count that
     * binding or the catalog check returns; it sizes the section pool.
     */
    private int packageCount;

    /**
     * False until initSectionStacks runs; the section methods return defaults or do nothing while
     * it is false.
     */
    private boolean initialized;

    public final String packagePrefix = "DDJ";

    /**
     * Order sets the creation order; N is bound only when serverType is 8.
     */
    public final String accessLevels[] = { "C", "S", "R", "U", "N" };

    /**
     * A packages hold plain cursors, B packages WITH HOLD cursors and C packages CALL statements.
     */
    public final String variantSuffixes[] = {"A", "B", "C" };

    /**
     * availableSections holds free section numbers as Integer, with the lowest number on top;
     * restoreSections moves everything in usedSections back into it.
     */
    Stack availableSections, usedSections;

    /**
     * Set by queryPackageVersion when the catalog shows missing or incomplete packages, which
     * makes bindPackages bind them after all.
     */
    boolean fallbackNeeded = false;

    public PackageBinder(macromedia.jdbc.db2.drda.DrdaConnection session, DB2ImplConnection connection) {
        this.connection = connection;

        this.session = session;
    }

    /**
     * Must run before any section method; it reads every package setting from the connection,
     * binds or verifies the packages, then builds the section pool.
     */
    public void bindPackages(DrdaAgent agent) throws SQLException {
        this.agent = agent;

        userName = connection.userName;
        collection = connection.packageCollection;
        authId = connection.packageOwner;
        grantee = connection.grantee;
        bindOption = connection.bindOption;
        database = connection.databaseName;

        // A packageSize that is not an integer throws NumberFormatException here, before anything
        // is sent.
        packageCount = Integer.parseInt(connection.packageSize);
        fallbackNeeded = false;

        try {
            int count;
            // Only the value "false", in any letter case, takes the verification path; any other
            // value binds the packages unconditionally.
            if (!connection.properties.getProperty("createDefaultPackage").equalsIgnoreCase("false")) {
                count = createPackages();
                if (!connection.grantExecute.equalsIgnoreCase("false")) {
                    grantExecutePrivileges();
                }
            } else {
                try {
                    count = queryPackageVersion();
                    // The check can succeed and still find incomplete packages, so a full bind
                    // with grants runs between the two console messages.
                    if (fallbackNeeded) {
                        System.out.println(session.exceptions.getMessages().getString(7117, null));
                        count = createPackages();
                        if (!connection.grantExecute.equalsIgnoreCase("false")) {
                            grantExecutePrivileges();
                        }

                        System.out.println(session.exceptions.getMessages().getString(7118, null));
                    }
                } catch (SQLException e) {
                    if (e.getErrorCode() != -805)// The package is not found.
                        throw e;
                    else {
                        count = createPackages();

                        if (!connection.grantExecute.equalsIgnoreCase("false")) {
                            grantExecutePrivileges();
                        }
                    }
                }
            }
            // The pool is sized from what was bound or found, not from the property; for example a
            // catalog check returning 200 gives 200 sections.
            packageCount = count;
        } catch (SQLException e) {
            throw e;
        }

        // Runs only when no exception escaped, so a failed bind leaves initialized false.
        initSectionStacks();

        if (packagesCreated) {
            connection.warnings.add(7095);
        }
    }

    public int getPackageCount() {
        return packageCount;
    }

    private final void initSectionStacks() {
        // Create the Section Stacks
        availableSections = new Stack();
        // trimToSize then ensureCapacity gives the backing Vector room for exactly packageCount
        // entries.
        availableSections.trimToSize();
        availableSections.ensureCapacity(packageCount);

        usedSections = new Stack();
        usedSections.trimToSize();
        usedSections.ensureCapacity(packageCount);

        // Pushed in descending order so that sections are popped starting at 1.
        for (int i = packageCount; i > 0; i--) {
            // Example: packageCount 3 pushes 3, 2, 1, so the first pop returns 1.
            Integer section = new Integer(i);
            availableSections.push(section);
        }

        initialized = true;
    }

    /**
     * Returns the section count the existing packages were bound with and sets fallbackNeeded when
     * they look missing or incomplete; with skipPackageCheck set it returns packageCount without
     * querying.
     */
    private final int queryPackageVersion() throws SQLException {
        int sects = 0;
        int sectnr = 0;

        if (connection.skipPackageCheck) {
            return packageCount;
        }

        String query = null;
        if (session.serverType == 8) {
            // Only whether a row exists matters here; the ISOLATION value is fetched and
            // discarded.
            query = "SELECT ISOLATION FROM QSYS2.SYSPACKAGE WHERE PACKAGE_NAME = 'DDJN360B' and PACKAGE_SCHEMA = '"
                    + connection.packageCollection.toUpperCase() + "'";
            // Each branch runs its catalog query on an internal statement that the finally block
            // releases.
            DB2Statement statement = connection.createInternalStatement(1000, 1003);
            try {
                statement.bindStatement(new DB2QueryRequest(query, 0, connection.escapeOptions, null,
                        connection.sqlParser));
                statement.executeStatement();
                statement.executeStep();
                DB2AbstractStatement stmt = statement.openCursor();
                stmt.attach(statement);
                stmt.setContext(connection.warnings);

                if (stmt.next()) {
                    stmt.fetch(1, Types.CHAR).getObject(String.class);
                } else {
                    // A missing package also forces the replace flag for the following bind
                    // through rebindNeeded.
                    fallbackNeeded = true;
                    rebindNeeded = true;
                }

                stmt.close();
            } finally {
                // released on an error too, such as -805 when the packages are not bound yet
                statement.closeAll();
            }
            // This branch returns 200 whether or not a row was found.
            return 200;
        }

        if (session.serverType == 3) {
            // Two counts, each of a package's statements minus one; the code reads the first row
            // as the C package and the second as the B package.
            query = "SELECT COUNT(*)-1 FROM SYSIBM.SYSPACKSTMT WHERE NAME ='DDJU"
                    + "360"
                    + "C' and COLLID = '"
                    + connection.packageCollection.toUpperCase()
                    + "' AND LOCATION = ''"
                    + " union all "
                    + "SELECT COUNT(*)-1 FROM SYSIBM.SYSPACKSTMT WHERE NAME ='DDJU"
                    + "360" + "B' and COLLID = '"
                    + connection.packageCollection.toUpperCase() + "' AND LOCATION = ''";

            DB2Statement statement = connection.createInternalStatement(1000, 1003);
            try {
                statement.bindStatement(new DB2QueryRequest(query, 0, connection.escapeOptions, null,
                        connection.sqlParser));
                statement.executeStatement();
                statement.executeStep();
                DB2AbstractStatement stmt = statement.openCursor();
                stmt.attach(statement);
                stmt.setContext(connection.warnings);

                if (stmt.next()) {

                    int sectCs = (Integer) stmt.fetch(1, Types.INTEGER).getObject(Integer.class);
                    // The C package passes only when its value is exactly 2; for example 3 stored
                    // statements give 3 - 1 = 2.
                    if (sectCs != 2) {
                        fallbackNeeded = true;
                    }
                } else {
                    fallbackNeeded = true;
                }

                if (stmt.next()) {
                    // The B package value becomes the returned section count; a missing second row
                    // leaves it 0 and marks the fallback.
                    sectnr = (Integer) stmt.fetch(1, Types.INTEGER).getObject(Integer.class);
                } else
                    fallbackNeeded = true;

                stmt.close();
            } finally {
                statement.closeAll();
            }
            return sectnr;
        }

        // Groups the matching plans by TOTALSECT, largest first; '_' matches a single character in
        // LIKE, so the pattern covers one level letter and one variant letter.
        query = "SELECT count(*), TOTALSECT FROM SYSIBM.SYSPLAN WHERE NAME like 'DDJ_"
                + "360"
                + "_' AND CREATOR = '"
                + connection.packageCollection.toUpperCase()
                + "' GROUP BY TOTALSECT order by TOTALSECT desc";

        DB2Statement statement = connection.createInternalStatement(1000, 1003);
        try {
            statement.bindStatement(new DB2QueryRequest(query, 0, connection.escapeOptions, null,
                    connection.sqlParser));
            statement.executeStatement();
            statement.executeStep();
            DB2AbstractStatement stmt = statement.openCursor();
            stmt.attach(statement);
            stmt.setContext(connection.warnings);

            int countNumberOfValidPackages = 0;
            int tempnr = 0;

            if (stmt.next()) {

                countNumberOfValidPackages = (Integer) stmt.fetch(1, Types.INTEGER).getObject(Integer.class);

                sects = (Integer) stmt.fetch(2, Types.INTEGER).getObject(Integer.class);

                // The first row counts plans sharing the highest section count and needs at least
                // 8; for example 12 plans at TOTALSECT 200 give (12, 200), no fallback, and 200 is
                // returned.
                if (countNumberOfValidPackages < 8) {
                    fallbackNeeded = true;
                }
            } else {
                fallbackNeeded = true;
            }

            // At package version level 8 a second, smaller section group must also exist with at
            // least 4 plans.
            if (session.packageVersionLevel == 8) {
                if (stmt.next()) {
                    countNumberOfValidPackages = (Integer) stmt.fetch(1, Types.INTEGER).getObject(Integer.class);

                    if (countNumberOfValidPackages < 4) {
                        fallbackNeeded = true;
                    }
                } else {
                    fallbackNeeded = true;
                }
            }

            stmt.close();
        } finally {
            statement.closeAll();
        }
        return sects;
    }

    /**
     * Binds every package of the level and variant grid in one reused request and commits after
     * each package; it returns the number of cursor sections bound into the A and B packages.
     */
    private final int createPackages() throws SQLException {

        try {
            final String packagePrefix = "DDJ";
            MessageFormat declCursor = new MessageFormat("DECLARE C0{0} CURSOR FOR S0{0}");
            MessageFormat declHoldCursor = new MessageFormat("DECLARE C0{0} CURSOR WITH HOLD FOR S0{0}");
            final String callStmt = "CALL :H";
            final String callStmtSqlda = "CALL :H USING DESCRIPTOR :H";

            int sectionNr = 0;

            String cursorDecl = null;
            // Read before the loops, so the A and B packages get packageCount sections and
            // writeEndBind receives the same number.
            int numSections = packageCount;
            Object[] arguments = new Object[1];

            /* Determine whether to rebind or not */
            boolean rebind = false;
            // Boolean.valueOf gives true only for "true" in any letter case; null or any other
            // value gives false.
            rebind = Boolean.valueOf(bindOption).booleanValue();
            if (rebindNeeded) {
                rebind = true;
            }

            // The agent is enabled only while binding, and disabled again after the loops, also
            // when a bind fails.
            if (session.requiresAgentSwitch) {
                agent.enabled = true;
                agent.write();
                agent.readReply(connection.warnings);

                session.sendRequests();
                session.readReplies();
            }

            // Server types other than 3 and 8 always bind with the replace flag set.
            if (session.serverType != 3
                    && session.serverType != 8) {
                rebind = true;
            }
            // One request serves every package; its package id, isolation level and replace flag
            // change per iteration.
            macromedia.jdbc.db2.drda.CursorRequest request = new macromedia.jdbc.db2.drda.CursorRequest(connection, session,
                    session.reader, connection.outputBuffer, userName,
                    collection, "", database, authId, "1", rebind);

            for (int type = 0; type < variantSuffixes.length; type++) {
                for (int i = 0; i < accessLevels.length; i++) {
                    // Reduces to: skip level N unless serverType is 8.
                    if (accessLevels[i] == "N"
                            && (accessLevels[i] != "N" || (accessLevels[i] == "N" && session.serverType != 8))) {
                        continue;
                    }

                    // Reduces to: skip the C variant when skipCallPackages is set.
                    if (variantSuffixes[type] == "C"
                            && (variantSuffixes[type] != "C" || (variantSuffixes[type] == "C" && session.skipCallPackages))) {
                        continue;
                    }

                    // Example: level R with variant B gives DDJR360B.
                    request.setPackageId(packagePrefix + accessLevels[i] + "360"
                            + variantSuffixes[type]);
                    request.setIsolationLevel(accessLevels[i]);

                    request.writeBeginBind();
                    request.finishRequest();
                    // On a failed begin, the request is rebuilt with the opposite replace flag;
                    // the flipped value stays in rebind for every later package too.
                    try {
                        request.processReplies(connection.warnings);
                    } catch (SQLException sqle) {
                        // Reset the request and retry with the rebind flag toggled.
                        request.reset();

                        rebind = !rebind;
                        request.setReplace(rebind);
                        request.writeBeginBind();
                        request.finishRequest();
                    }

                    if (variantSuffixes[type] == "A") {
                        // Binds one cursor per section number, each declared on the statement of
                        // the same number; section 7 gives "DECLARE C07 CURSOR FOR S07".
                        for (sectionNr = 1; sectionNr <= numSections; sectionNr++) {

                            arguments[0] = new Integer(sectionNr);
                            cursorDecl = declCursor.format(arguments);

                            // Strip grouping separators the locale may have inserted into the number
                            StringBuilder sSql = new StringBuilder(cursorDecl);
                            // MessageFormat formats the Integer with the default locale's
                            // grouping, so section 1000 can appear as "1,000"; removing the
                            // separator yields "DECLARE C01000 CURSOR FOR S01000".
                            for (int j = 0; j < sSql.length(); j++) {
                                if (sSql.charAt(j) == 0x002c || sSql.charAt(j) == 0x002e || sSql.charAt(j) == '\u00A0') {
                                    sSql.deleteCharAt(j);
                                }
                            }

                            request.writeBindStatement(sSql.toString(), sectionNr, null);

                            request.finishRequest();
                            request.processReplies(connection.warnings);
                        }
                        // Each section's replies are read inside the loop; the end-bind reply is
                        // read after the variant branches.
                        request.writeEndBind(packageCount);
                    } else if (variantSuffixes[type] == "B") {
                        for (sectionNr = 1; sectionNr <= numSections; sectionNr++) {

                            arguments[0] = new Integer(sectionNr);
                            cursorDecl = declHoldCursor.format(arguments);

                            StringBuilder sSql = new StringBuilder(cursorDecl);
                            for (int j = 0; j < sSql.length(); j++) {
                                if (sSql.charAt(j) == 0x002c || sSql.charAt(j) == 0x002e || sSql.charAt(j) == '\u00A0') {
                                    sSql.deleteCharAt(j);
                                }
                            }

                            request.writeBindStatement(sSql.toString(), sectionNr, null);

                            request.finishRequest();
                            request.processReplies(connection.warnings);
                        }
                        request.writeEndBind(packageCount);
                    } else if (variantSuffixes[type] == "C") {
                        // The C package gets exactly two statements: section 1 is a CALL with one
                        // host variable, section 2 a CALL with a two-variable descriptor, and the
                        // end bind reports 2 sections.
                        DrdaSqlDescriptorArea inSqlda = new DrdaSqlDescriptorArea(1);
                        inSqlda.setVariable(1, 1, new DrdaSqlVariable(1, 10, "spName",
                                connection.typeContext));
                        request.writeBindStatement(callStmt, 1, inSqlda);

                        request.finishRequest();
                        request.processReplies(connection.warnings);

                        DrdaSqlDescriptorArea outSqlda = new DrdaSqlDescriptorArea(2);
                        outSqlda.setVariable(1, 1, new DrdaSqlVariable(1, 10, "spName",
                                connection.typeContext));
                        outSqlda.setVariable(2, 1, new DrdaSqlVariable(1111, 10, "spSqlDa", connection.typeContext));
                        request.writeBindStatement(callStmtSqlda, 2, outSqlda);

                        request.finishRequest();
                        request.processReplies(connection.warnings);

                        request.writeEndBind(2);
                    }

                    // Reads the end-bind reply for whichever variant ran, and the commit makes
                    // each package durable before the next one starts.
                    request.finishRequest();
                    request.processReplies(connection.warnings);

                    connection.commit();
                }// for accessLevels
            }// for variantSuffixes

            packagesCreated = true;
            // Reached only when every package bound; packagesCreated is set just before.
            return numSections;
        } catch (UtilException de) {
            // Utility-layer failures are converted to SQLException through the session's exception
            // factory.
            throw session.exceptions.createException(de);
        } finally {
            if (session.requiresAgentSwitch) {
                agent.enabled = false;
                agent.write();
                agent.readReply(connection.warnings);

                session.sendRequests();
                session.readReplies();
            }
        }
    }

    /**
     * Grants EXECUTE on every package createPackages binds, using the same skip rules; each
     * GRANT's replies are read before the next is sent.
     */
    private final void grantExecutePrivileges() throws SQLException {
        // The immediate commands run through a direct command whose options name the database, the
        // collection and the DDJC360A package.
        DrdaQueryOptions options = new DrdaQueryOptions(database, collection, "DDJC360A", 0, null);
        DrdaDirectCommand request = new DrdaDirectCommand(connection,
                session, session.reader, connection.outputBuffer, null, options, connection.getCacheMode() == 1);

        for (int type = 0; type < variantSuffixes.length; type++) {
            for (int i = 0; i < accessLevels.length; i++) {
                if (accessLevels[i] == "N"
                        && (accessLevels[i] != "N" || (accessLevels[i] == "N" && session.serverType != 8))) {
                    continue;
                }

                if (variantSuffixes[type] == "C"
                        && (variantSuffixes[type] != "C" || (variantSuffixes[type] == "C" && session.skipCallPackages))) {
                    continue;
                }

                String packageName = packagePrefix + accessLevels[i] + "360"
                        + variantSuffixes[type];
                // The grantee is upper-cased, while the collection is used exactly as configured.
                String grantStmt = "GRANT EXECUTE ON PACKAGE " + collection + "." + packageName + " TO "
                        + grantee.toUpperCase();

                request.addImmediate(grantStmt, 0);
                request.finishRequest();
                request.processReplies(connection.warnings);
            }
        }
    }

    /**
     * Returns a section number for a statement: before initialization always 1; with makeUnique, 2
     * if makeSpecial else 1, without touching the pool; otherwise the lowest free number from the
     * pool.
     */
    public int acquireSection(boolean makeUnique, boolean makeSpecial) throws SQLException {
        int section = 1;

        if (!initialized) {
            return section;
        }

        if (makeUnique) {
            if (makeSpecial) {
                section = 2;
            } else {
                section = 1;
            }
        } else {
            try {
                // Because of the descending fill, successive calls return 1, 2, 3 and so on; an
                // empty pool raises error 7070.
                section = ((Integer)availableSections.pop()).intValue();
            } catch (EmptyStackException ese) {
                throw session.exceptions.createException(7070);
            }
        }
        return section;
    }

    /**
     * The resulting name points into the packages bound by createPackages, so an isolation level
     * whose N or C package was skipped still yields a name.
     */
    public String selectPackageName(boolean callPackage, boolean withHold) throws SQLException {
        String packageName = null;

        // The cases follow the java.sql.Connection isolation constants: 0 none maps to N, 1 read
        // uncommitted to U, 2 read committed to C, 4 repeatable read to R, and 8 serializable to
        // S. Any other value returns null. callPackage selects the C (CALL) package, withHold
        // selects B (WITH HOLD cursors), and otherwise A is used.
        switch (connection.isolationLevel) {
        case 0:
            if (callPackage) {
                packageName = "DDJN360C";
            } else if (withHold) {
                packageName = "DDJN360B";
            } else {
                packageName = "DDJN360A";
            }
            break;
        case 1:
            if (callPackage) {
                packageName = "DDJU360C";
            } else if (withHold) {
                packageName = "DDJU360B";
            } else {
                packageName = "DDJU360A";
            }
            break;
        case 2:
            if (callPackage) {
                packageName = "DDJC360C";
            } else if (withHold) {
                packageName = "DDJC360B";
            } else {
                packageName = "DDJC360A";
            }
            break;
        case 4:
            if (callPackage) {
                packageName = "DDJR360C";
            } else if (withHold) {
                packageName = "DDJR360B";
            } else {
                packageName = "DDJR360A";
            }
            break;
        case 8:
            if (callPackage) {
                packageName = "DDJS360C";
            } else if (withHold) {
                packageName = "DDJS360B";
            } else {
                packageName = "DDJS360A";
            }
            break;
        }
        return packageName;
    }

    // Same as selectPackageName, but the B and A variants are swapped.
    public String selectPackageNameInverted(boolean callPackage, boolean withHold) throws SQLException {
        String packageName = null;

        switch (connection.isolationLevel) {
        case 0:
            if (callPackage) {
                packageName = "DDJN360C";
            } else if (!withHold) {
                packageName = "DDJN360B";
            } else {
                packageName = "DDJN360A";
            }
            break;
        case 1:
            if (callPackage) {
                packageName = "DDJU360C";
            } else if (!withHold) {
                packageName = "DDJU360B";
            } else {
                packageName = "DDJU360A";
            }
            break;
        case 2:
            if (callPackage) {
                packageName = "DDJC360C";
            } else if (!withHold) {
                packageName = "DDJC360B";
            } else {
                packageName = "DDJC360A";
            }
            break;
        case 4:
            if (callPackage) {
                packageName = "DDJR360C";
            } else if (!withHold) {
                packageName = "DDJR360B";
            } else {
                packageName = "DDJR360A";
            }
            break;
        case 8:
            if (callPackage) {
                packageName = "DDJS360C";
            } else if (!withHold) {
                packageName = "DDJS360B";
            } else {
                packageName = "DDJS360A";
            }
            break;
        }
        return packageName;
    }

    /**
     * Returns a section to the pool unless the pool is not built, the number is below 1, or it
     * came from a unique acquire; a number already in the pool is pushed again.
     */
    public void releaseSection(int sectionNum, boolean unique)
            throws SQLException {
        if (!initialized) {
            return;
        }

        if (sectionNum < 1)
            return; // Not a section
        if (unique)
            return;

        availableSections.push(new Integer(sectionNum));
    }

    /**
     * Moves every entry of usedSections back onto availableSections; the loop ends when pop throws
     * EmptyStackException on an empty stack, and any other exception also just returns.
     */
    public void restoreSections()
            throws SQLException {
        if (!initialized) {
            return;
        }
        if (usedSections.empty())
            return;

        try {
            while (true) {
                availableSections.push(usedSections.pop());
            }
        } catch (EmptyStackException ese) {
            return;
        } catch (Exception e) {
            return;
        }
    }
    
    
    /**
     * Drops each package that createPackages binds, visiting variants C, B, A and levels N, U, R,
     * S, C, which reverses the creation order; it reuses one internal statement whose results go
     * to resultHandler.
     */
    protected void dropPackages(DB2ImplConnection dcon, ReplyListener resultHandler) throws SQLException {
	final String packagePrefix = "DDJ";
	DB2Statement stmt = dcon.createInternalStatement(1000, 1003);
	stmt.executionContext = resultHandler;
	
	// Drop packages in reverse order of creation
	dcon.setAutoCommit(true);
	for(int i=variantSuffixes.length-1;i>=0;i-- ) {
	    for(int j=accessLevels.length-1; j>=0; j--) {
		if (accessLevels[j] == "N"
			&& (accessLevels[j] != "N" || (accessLevels[j] == "N" && session.serverType != 8)))
		    continue;

		if (variantSuffixes[i] == "C"
			&& (variantSuffixes[i] != "C" || (variantSuffixes[i] == "C" && session.skipCallPackages)))
		    continue;
		
	        try{
		    String packageName = packagePrefix + accessLevels[j] + "360" + variantSuffixes[i];
		    // The collection comes from dcon.collectionId, not from the collection field that
		    // binding used.
		    String dropStmt = "DROP PACKAGE " + dcon.collectionId
		    + "." + packageName;
		    
		    stmt.bindStatement(new DB2QueryRequest(dropStmt, 0, dcon.escapeOptions, null, dcon.sqlParser));
		    stmt.executeStatement();
		    stmt.executeStep();
		} catch (SQLException se) {
		    // SQLSTATE 51002 is ignored and the next package is dropped.
		    if(!se.getSQLState().matches("51002")) throw se;
		}
	        finally {
	    		// Releasing the statement after each attempt, failed or not, lets the same
	    		// statement run the next DROP.
	    		stmt.closeAll();
	    	}
	    }
	}
	
    }
}
