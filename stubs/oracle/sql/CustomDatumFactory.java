// Stand-in for Oracle's JDBC driver type oracle.sql.CustomDatumFactory (written from the project's calls).
package oracle.sql;

import java.sql.SQLException;

public interface CustomDatumFactory
{
    CustomDatum create(Datum d, int sqlType) throws SQLException;
}
