// Stand-in for Oracle's JDBC driver type oracle.jdbc.OraclePreparedStatement (written from the project's calls).
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.CustomDatum;
import oracle.sql.ORAData;

public interface OraclePreparedStatement extends PreparedStatement
{
    /** Binds x.toDatum(connection); null binds SQL NULL. */
    void setORAData(int index, ORAData x) throws SQLException;

    /** Binds x.toDatum(connection); null binds SQL NULL. */
    void setCustomDatum(int index, CustomDatum x) throws SQLException;
}
