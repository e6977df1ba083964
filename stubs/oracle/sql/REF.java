// Stand-in for Oracle's JDBC driver type oracle.sql.REF (written from the project's calls).
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

/** A reference to an object value; the referenced STRUCT is held here. */
public class REF extends Datum
{
    private final Connection conn;
    private STRUCT value;

    public REF(Connection conn, STRUCT value)
    {
        this.conn = conn;
        this.value = value;
    }

    public synchronized Object getValue() throws SQLException
    {
        return value;
    }

    public synchronized void setValue(STRUCT value) throws SQLException
    {
        this.value = value;
    }

    public Connection getConnection() throws SQLException
    {
        return conn;
    }
}
