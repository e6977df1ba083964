// Part of the in-memory stand-in for the Oracle database / Oracle JDBC driver (no Oracle code used):
// the driver-level connection type; the stand-in's connections implement it.
package oracle.jdbc.driver;

import java.sql.SQLException;

public interface OracleConnection extends oracle.jdbc.internal.OracleConnection
{
    /** "thin" for jdbc:oracle:thin URLs, "oci8" for the OCI URLs and the OCI connection pool. */
    String getProtocolType() throws SQLException;
}
