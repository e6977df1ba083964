// Stand-in for Oracle's JDBC driver type oracle.sql.ORADataFactory (written from the project's calls).
package oracle.sql;

import java.sql.SQLException;

public interface ORADataFactory
{
    ORAData create(Datum d, int sqlType) throws SQLException;
}
