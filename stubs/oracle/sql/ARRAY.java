// Stand-in for Oracle's JDBC driver type oracle.sql.ARRAY (written from the project's calls).
package oracle.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;

/**
 * A value of a collection type: its descriptor and its elements, kept as given
 * (STRUCT, ORAData, java.sql.SQLData or plain values).
 */
public class ARRAY extends Datum implements java.sql.Array
{
    private final ArrayDescriptor descriptor;
    private final Object[] elements;

    public ARRAY(ArrayDescriptor d, Connection conn, Object elements) throws SQLException
    {
        this.descriptor = d;
        this.elements = (Object[]) elements;
    }

    public ArrayDescriptor getDescriptor()
    {
        return descriptor;
    }

    /** The stored elements themselves. */
    public Object[] getArray()
    {
        return elements;
    }

    // The other java.sql.Array methods: nothing here calls them.

    public Object getArray(Map<String, Class<?>> map) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public Object getArray(long index, int count) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public String getBaseTypeName() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getBaseType() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getResultSet() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getResultSet(long index, int count) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public void free()
    {
    }
}
