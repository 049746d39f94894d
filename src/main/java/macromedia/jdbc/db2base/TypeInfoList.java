package macromedia.jdbc.db2base;

import java.util.ArrayList;

/** The rows of DatabaseMetaData.getTypeInfo, in the order they are added. */
public class TypeInfoList extends ArrayList<TypeInfoRow> {
}
