// Stand-in for Oracle's JDBC driver type oracle.sql.STRUCT (written from the project's calls).
package oracle.sql;

import java.sql.Connection;

/**
 * A value of an object type: its SQL type name and its attributes, kept as given
 * (Datum, String, BigDecimal, Integer, byte[], BLOB, CLOB, STRUCT, ARRAY, Timestamp or null).
 */
public class STRUCT extends Datum
{
    private final String sqlTypeName;
    private final Connection conn;
    private final Object[] attributes;

    public STRUCT(String sqlTypeName, Connection conn, Object[] attributes)
    {
        this.sqlTypeName = sqlTypeName;
        this.conn = conn;
        this.attributes = attributes;
    }

    public String getSQLTypeName()
    {
        return sqlTypeName;
    }

    /** The stored values themselves; nested STRUCT and ARRAY values are returned as they are. */
    public Object[] getAttributes()
    {
        return attributes;
    }

    public Connection getJavaSqlConnection()
    {
        return conn;
    }

    public String toString()
    {
        return sqlTypeName + java.util.Arrays.deepToString(attributes);
    }
}
