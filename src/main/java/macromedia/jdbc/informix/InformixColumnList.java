package macromedia.jdbc.informix;

import macromedia.jdbc.informixbase.BaseColumnList;

/** The columns of an Informix description. */
public class InformixColumnList extends BaseColumnList {
}
