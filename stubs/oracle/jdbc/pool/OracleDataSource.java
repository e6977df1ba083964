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

    public OracleDataSource()
    {
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getURL()
    {
        return url;
    }

    public void setURL(String url)
    {
        this.url = url;
    }

    /** The driver named by the URL: "thin", or "oci8" for jdbc:oracle:oci URLs. */
    public String getDriverType()
    {
        if (url == null || !url.startsWith("jdbc:oracle:"))
            return null;
        String d = url.substring(12, Math.max(12, url.indexOf(':', 12)));
        return d.startsWith("oci") ? "oci8" : d;
    }

    public Connection getConnection() throws SQLException
    {
        Properties p = new Properties();
        if (user != null)
            p.setProperty("user", user);
        if (password != null)
            p.setProperty("password", password);
        Connection c = new oracle.jdbc.driver.OracleDriver().connect(url, p);
        if (c == null)
            throw new SQLException("Invalid Oracle URL specified: " + url, "08001", 17067);
        return c;
    }
}
