// Part of the in-memory stand-in for the Oracle database / Oracle JDBC driver (no Oracle code used):
// a connection (a java.lang.reflect.Proxy implementing oracle.jdbc.driver.OracleConnection) and its transaction:
// its uncommitted enqueues, its locked or dequeued deliveries and its browse positions.
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Conn implements InvocationHandler
{
    final Database db;
    final String user, url, protocol;
    final Object proxy;
    volatile boolean closed;
    private boolean autoCommit = true;
    final Hashtable<String, Class<?>> typeMap = new Hashtable<>();
    final List<Database.Msg> enq = new ArrayList<>();
    final List<Database.Dlv> locks = new ArrayList<>();
    final Map<String, Set<String>> cursors = new HashMap<>();   // QUEUE:CONSUMER -> hex msgids browsed since FIRST

    Conn(Database db, String user, String url, String protocol)
    {
        this.db = db;
        this.user = user;
        this.url = url;
        this.protocol = protocol;
        proxy = Proxy.newProxyInstance(Conn.class.getClassLoader(), new Class<?>[] { OracleConnection.class }, this);
    }

    void autoCommit() throws SQLException
    {
        if (autoCommit)
            db.commit(this);
    }

    public Object invoke(Object p, Method m, Object[] a) throws Throwable
    {
        String n = m.getName();
        switch (n)
        {
        case "toString":
            return "Connection " + user + "@" + url;
        case "hashCode":
            return System.identityHashCode(p);
        case "equals":
            return p == a[0];
        case "isClosed":
            return closed;
        case "close":
            if (!closed)
            {
                closed = true;
                db.rollback(this);
            }
            return null;
        }
        if (closed)
            throw Database.err(17008, "Closed Connection");
        switch (n)
        {
        case "commit":
            db.commit(this);
            return null;
        case "rollback":
            db.rollback(this);
            return null;
        case "setAutoCommit":
            autoCommit = (Boolean) a[0];
            return null;
        case "prepareCall":
        case "prepareStatement":
        case "createStatement":
            return new Stmt(this, a == null ? null : (String) a[0]).proxy;
        case "getTypeMap":
            return typeMap;
        case "getMetaData":
            // Only getUserName and getURL answer here. Every other DatabaseMetaData method throws
            // SQLFeatureNotSupportedException, unlike the driver's metadata object.
            return Proxy.newProxyInstance(Conn.class.getClassLoader(), new Class<?>[] { DatabaseMetaData.class }, this::meta);
        case "getUserName":
            return user;
        case "getVersionNumber":
            // This stub always returns 9200, whereas the driver reports the version of the
            // connected server.
            return (short) 9200;
        case "getURL":
            return url;
        case "getProtocolType":
            return protocol;
        case "getUsingXAFlag":
            return false;
        case "getDBAccessProperties":
            throw Database.err(17023, "Unsupported feature: no OCI handles in this driver");
        }
        // Any method not listed throws SQLFeatureNotSupportedException, so most Connection calls
        // that the driver supports fail here.
        throw new SQLFeatureNotSupportedException(n);
    }

    /** The connection's DatabaseMetaData: the user name and the URL. */
    private Object meta(Object p, Method m, Object[] a) throws SQLException
    {
        switch (m.getName())
        {
        case "getUserName":
            return user;
        case "getURL":
            return url;
        }
        throw new SQLFeatureNotSupportedException(m.getName());
    }
}
