// Stand-in for Oracle's JDBC driver type oracle.sql.CustomDatum (written from the project's calls).
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public interface CustomDatum
{
    Datum toDatum(Connection c) throws SQLException;
}
