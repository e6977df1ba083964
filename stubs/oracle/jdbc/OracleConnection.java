// Stand-in for Oracle's JDBC driver type oracle.jdbc.OracleConnection (written from the project's calls).
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/** An Oracle connection. getTypeMap() (inherited) answers the connection's own live Hashtable. */
public interface OracleConnection extends Connection
{
    /** The connected user's name. */
    String getUserName() throws SQLException;

    /** Whether the connection belongs to an XA (distributed) transaction. */
    boolean getUsingXAFlag() throws SQLException;
}
