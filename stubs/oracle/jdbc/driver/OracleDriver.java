// Part of the in-memory stand-in for the Oracle database / Oracle JDBC driver (no Oracle code used):
// the java.sql.Driver for jdbc:oracle:thin:@host:port:sid, jdbc:oracle:oci8:@(DESCRIPTION=...) and similar URLs.
// Every (host, port, SID) names one in-memory database shared by the JVM.
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

public class OracleDriver implements Driver
{
    static
    {
        try
        {
            DriverManager.registerDriver(new OracleDriver());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
            return null;
        return Database.connect(url, info.getProperty("user"), info.getProperty("password"));
    }

    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith("jdbc:oracle:");
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 9;
    }

    public int getMinorVersion()
    {
        return 2;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
