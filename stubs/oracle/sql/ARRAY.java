// Stand-in for Oracle's JDBC driver type oracle.sql.ARRAY (written from the project's calls).
package oracle.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;

/**
 * A value of a collection type: its descriptor and its elements, kept as given
 * (STRUCT, ORAData, java.sql.SQLData or plain values). Indexes of the slice methods are 1-based.
 */
public class ARRAY extends Datum implements java.sql.Array
{
    private final ArrayDescriptor descriptor;
    private final Object[] elements;

    public ARRAY(ArrayDescriptor d, Connection conn, Object elements) throws SQLException
    {
        if (d == null)
            throw new SQLException("Invalid descriptor: null");
        if (elements != null && !(elements instanceof Object[]))
            throw new SQLException("ARRAY elements must be an Object[]");
        this.descriptor = d;
        this.elements = elements == null ? new Object[0] : (Object[]) elements;
    }

    public ArrayDescriptor getDescriptor()
    {
        return descriptor;
    }

    public String getSQLTypeName()
    {
        return descriptor.getName();
    }

    public int length()
    {
        return elements.length;
    }

    /** The stored elements themselves. */
    public Object[] getArray()
    {
        return elements;
    }

    public Object getArray(Map<String, Class<?>> map)
    {
        return elements;
    }

    public Object getArray(long index, int count) throws SQLException
    {
        if (index < 1 || count < 0 || index - 1 + count > elements.length)
            throw new SQLException("Invalid array slice: " + index + ", " + count);
        Object[] a = new Object[count];
        System.arraycopy(elements, (int) index - 1, a, 0, count);
        return a;
    }

    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException
    {
        return getArray(index, count);
    }

    public String getBaseTypeName()
    {
        return descriptor.getBaseName();
    }

    public int getBaseType()
    {
        return java.sql.Types.STRUCT; // the project's collections hold objects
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
