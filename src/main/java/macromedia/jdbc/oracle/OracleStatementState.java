package macromedia.jdbc.oracle;

import macromedia.jdbc.oraclebase.BaseStatementState;

/** The state of an Oracle statement that its cursor and its catalog results read (OracleStatementHandle). */
public class OracleStatementState extends BaseStatementState<OracleImplConnection>
{
}
