// Part of the in-memory stand-in for the Oracle database / Oracle JDBC driver (no Oracle code used):
// a data source giving connections to the stand-in database named by its URL.
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class OracleDataSource
{
    protected String user;
    protected String password;
    protected String url;

    public String getUser()
    {
        return user;
    }

    /** The driver named by the URL: "thin", or "oci8" for jdbc:oracle:oci URLs. */
    public String getDriverType()
    {
        String d = url.substring(12, url.indexOf(':', 12));
        return d.startsWith("oci") ? "oci8" : d;
    }

    public Connection getConnection() throws SQLException
    {
        Properties p = new Properties();
        if (user != null)
            p.setProperty("user", user);
        if (password != null)
            p.setProperty("password", password);
        return new oracle.jdbc.driver.OracleDriver().connect(url, p);
    }
}
