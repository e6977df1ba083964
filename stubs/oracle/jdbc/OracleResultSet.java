// Stand-in for Oracle's JDBC driver type oracle.jdbc.OracleResultSet (written from the project's calls).
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

public interface OracleResultSet extends ResultSet
{
    CLOB getCLOB(int column) throws SQLException;

    BLOB getBLOB(int column) throws SQLException;

    /** The column value as f.create(value, type code); SQL NULL gives null. */
    ORAData getORAData(int column, ORADataFactory f) throws SQLException;
}
