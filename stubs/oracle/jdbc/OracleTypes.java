// Stand-in for Oracle's JDBC driver type oracle.jdbc.OracleTypes (written from the project's calls).
package oracle.jdbc;

/** SQL type codes, with Oracle's published values. */
public class OracleTypes
{
    public static final int RAW = -2;
    public static final int NUMBER = 2;
    public static final int INTEGER = 4;
    public static final int VARCHAR = 12;
    public static final int STRUCT = 2002;
    public static final int ARRAY = 2003;
    public static final int BLOB = 2004;
    public static final int REF = 2006;
    public static final int OPAQUE = 2007;
}
