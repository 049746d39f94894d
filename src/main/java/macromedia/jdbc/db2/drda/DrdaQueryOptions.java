package macromedia.jdbc.db2.drda;

/**
 * Names a section of a package on the server (PKGNAMCSN): database, collection, package id,
 * consistency token and section number, plus the query instance the server gives an open cursor.
 */
public class DrdaQueryOptions {

    /** Collection of the packages when none is named. */
    static final String DEFAULT_COLLECTION = "NULLID";
    /** Consistency token when none is given. */
    static final String DEFAULT_TOKEN = "SYSLVL01";

    public String databaseName;
    public String collectionId;
    public String packageId;
    public String consistencyToken;
    public int sectionNumber;
    public boolean resolved;
    public String encodedDatabaseName;
    public String encodedCollectionId;
    public String encodedPackageId;
    /** An open cursor's state: 2 held over a commit, 1 not. */
    public int state;
    /** QRYINSID of the open query, from the server's reply. */
    public byte[] queryInstanceId;

    public DrdaQueryOptions(String databaseName, String collectionId, String packageId, int sectionNumber, Object token) {
        this.databaseName = databaseName;
        this.collectionId = collectionId;
        this.packageId = packageId;
        this.sectionNumber = sectionNumber;
        // A null token falls back to DEFAULT_TOKEN; any other object is taken through its
        // toString.
        this.consistencyToken = token == null ? DEFAULT_TOKEN : token.toString();
    }

    /** Fills the names left open from the session and pads each to the 18 characters of PKGNAMCSN. */
    public void resolve(DrdaConnection session, DrdaOutputBuffer writer) {
        encodedDatabaseName = pad(databaseName == null ? session.databaseName : databaseName);
        encodedCollectionId = pad(collectionId == null ? DEFAULT_COLLECTION : collectionId);
        encodedPackageId = pad(packageId);
        resolved = true;
    }

    private static String pad(String name) {
        // Left-justified with trailing spaces, so "PKG1" becomes PKG1 plus 14 spaces. A null name
        // gives 18 spaces, and a name longer than 18 is kept whole, not cut.
        return String.format("%-18s", name == null ? "" : name);
    }

    /** The package a bind names (its id, read again on the next resolve). */
    public void setPackageId(String name) {
        packageId = name;
        // Cleared so that the next resolve pads the new id into encodedPackageId.
        resolved = false;
    }

    /** The statement number of a bound statement: the section it goes to. */
    public void setParameterCount(int count) {
        sectionNumber = count;
    }
}
