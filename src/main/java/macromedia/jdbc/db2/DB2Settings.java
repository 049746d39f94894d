package macromedia.jdbc.db2;

/**
 * How DB2ColumnMetaData rewrites the rows of the catalog call that runs: the server the rows come
 * from (serverType 3 z/OS, 8 i; hostFlavor 8 an LUW server, whose getColumns rows end in GENERATED
 * and CODEPAGE; its version) and the connection its values are made with (typeInfo). The catalog
 * calls set them from their connection before each call.
 */
final class DB2Settings {

    /** JDBC's columns are reported beyond the server's ones: getColumns rows are padded to 24 columns. */
    static boolean extendedMeta = true;
    /** getSchemas rows swap their two columns; strict DELETE_RULE codes for imported keys: off. */
    static boolean legacyIndex, strictMode;
    /**
     * These fields are static and shared by every connection; use sets them again before each
     * catalog call.
     */
    static DB2ImplConnection typeInfo;
    static int serverType, hostFlavor, serverVersion;

    private DB2Settings() {
    }

    static void use(DB2ImplConnection connection) {
        typeInfo = connection;
        serverType = connection.serverInfo.platform;
        // z/OS (3) and i (8) get hostFlavor 0, and every other platform gets 8, the LUW flavor.
        hostFlavor = serverType == 3 || serverType == 8 ? 0 : 8;
        serverVersion = connection.serverInfo.version;
    }

    /** The LUW queries name no catalog ('') for procedures and functions: reported as null. */
    static boolean omitsCatalog() {
        return hostFlavor == 8;
    }

    static boolean omitsProcedureCatalog() {
        return omitsCatalog();
    }
}
