// Stand-in for Oracle's JDBC driver type oracle.jdbc.OracleCallableStatement (written from the project's calls).
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement
{
    /** The OUT value as f.create(value, type code); SQL NULL gives null. */
    ORAData getORAData(int index, ORADataFactory f) throws SQLException;

    /** The OUT value as f.create(value, type code); SQL NULL gives null. */
    CustomDatum getCustomDatum(int index, CustomDatumFactory f) throws SQLException;

    /** The value embedded in a SYS.ANYDATA OUT value, mapped through the connection's type map. */
    Object getAnyDataEmbeddedObject(int index) throws SQLException;
}
