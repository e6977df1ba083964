// Stand-in for Oracle's JDBC driver type oracle.jdbc.internal.OracleConnection (written from the project's calls).
package oracle.jdbc.internal;

import java.sql.SQLException;
import java.util.Properties;

/** The driver-side view of an Oracle connection. */
public interface OracleConnection extends oracle.jdbc.OracleConnection
{
    /** The database version as a number, e.g. 9200 for 9.2. */
    short getVersionNumber() throws SQLException;

    /** The OCI handles (keys OCIEnvHandle, OCIErrHandle, OCISvcCtxHandle); only the OCI driver has them. */
    Properties getDBAccessProperties() throws SQLException;

    /** The URL the connection was opened with. */
    String getURL() throws SQLException;
}
