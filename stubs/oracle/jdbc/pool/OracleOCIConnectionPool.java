// Part of the in-memory stand-in for the Oracle database / Oracle JDBC driver (no Oracle code used):
// the OCI connection pool; each getConnection() is a new connection (protocol "oci8") to the stand-in database.
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

public class OracleOCIConnectionPool extends OracleDataSource
{
    public static final String CONNPOOL_MIN_LIMIT = "connpool_min_limit";
    public static final String CONNPOOL_MAX_LIMIT = "connpool_max_limit";
    public static final String CONNPOOL_INCREMENT = "connpool_increment";

    private final Vector<Connection> given = new Vector<Connection>();
    private boolean closed;

    /** Opens the pool; a wrong password is refused here (error 1017) as the pool logs on at once. */
    public OracleOCIConnectionPool(String user, String password, String url, Properties p) throws SQLException
    {
        this.user = user;
        this.password = password;
        this.url = url;
        super.getConnection().close();
    }

    /** The stand-in pool has no limits to configure. */
    public void setPoolConfig(Properties p) throws SQLException
    {
    }

    public synchronized Connection getConnection() throws SQLException
    {
        if (closed)
            throw new SQLException("Connection pool is closed", "08003", 17008);
        for (Connection g : new Vector<Connection>(given))
            if (g.isClosed())
                given.remove(g);
        Connection c = super.getConnection();
        given.add(c);
        return c;
    }

    /** Closes the pool and every connection it gave out. */
    public synchronized void close() throws SQLException
    {
        closed = true;
        for (Connection c : given)
            c.close();
        given.clear();
    }
}
