// Stand-in for Oracle's JDBC driver type oracle.jpub.runtime.MutableArray (written from the project's calls).
package oracle.jpub.runtime;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.ORADataFactory;

/**
 * The elements of a collection value, as used by the JPublisher-style classes. Elements are
 * converted like MutableStruct attributes (by the element SQL type code and the factory) and the
 * converted value is kept. Element indexes are 1-based, as in java.sql.Array.
 */
public class MutableArray
{
    private final int sqlType;
    private final ORADataFactory factory;
    private Object[] elems;
    private ArrayDescriptor descriptor;

    /** elems may be null: no elements (SQL NULL). */
    public MutableArray(int sqlType, Object[] elems, ORADataFactory factory)
    {
        this.sqlType = sqlType;
        this.factory = factory;
        this.elems = copy(elems);
    }

    /** Wraps a database collection. */
    public MutableArray(int sqlType, ARRAY a, ORADataFactory factory)
    {
        this(sqlType, a.getArray(), factory);
        descriptor = a.getDescriptor();
    }

    /** An ARRAY named sqlName whose elements are the elements' toDatum(c); no elements give null. */
    public synchronized Datum toDatum(Connection c, String sqlName) throws SQLException
    {
        if (elems == null)
            return null;
        Object[] out = new Object[elems.length];
        for (int i = 0; i < elems.length; i++)
            out[i] = MutableStruct.toDatumValue(elems[i], c);
        descriptor = ArrayDescriptor.createDescriptor(sqlName, c);
        return new ARRAY(descriptor, c, out);
    }

    public synchronized int length() throws SQLException
    {
        return elems == null ? 0 : elems.length;
    }

    public int getBaseType() throws SQLException
    {
        return sqlType;
    }

    /** The element type name, known once the collection has a descriptor. */
    public synchronized String getBaseTypeName() throws SQLException
    {
        return descriptor == null ? null : descriptor.getBaseName();
    }

    /** The descriptor of the database collection, or null before the first toDatum of a new one. */
    public synchronized ArrayDescriptor getDescriptor() throws SQLException
    {
        return descriptor;
    }

    /** All elements, in container (at least as long as the collection). */
    public synchronized Object[] getObjectArray(Object[] container) throws SQLException
    {
        for (int i = 0, n = length(); i < n; i++)
            container[i] = getObjectElement(i + 1);
        return container;
    }

    /** The elements from index on, as many as container holds and there are, in container. */
    public synchronized Object[] getObjectArray(long index, Object[] container) throws SQLException
    {
        int n = sliceLength(index, container.length);
        for (int i = 0; i < n; i++)
            container[i] = getObjectElement(index + i);
        return container;
    }

    /** How many of count elements exist from index on. */
    public synchronized int sliceLength(long index, int count) throws SQLException
    {
        long left = length() - index + 1;
        return (int) Math.max(0, Math.min(count, left));
    }

    public synchronized void setObjectArray(Object[] a) throws SQLException
    {
        elems = copy(a);
    }

    /** Puts the elements of a from index on, growing the collection as needed. */
    public synchronized void setObjectArray(Object[] a, long index) throws SQLException
    {
        for (int i = 0; i < a.length; i++)
            setObjectElement(a[i], index + i);
    }

    public synchronized Object getObjectElement(long index) throws SQLException
    {
        int i = (int) index - 1;
        elems[i] = MutableStruct.convert(elems[i], sqlType, factory);
        return elems[i];
    }

    /** Sets the element at index, growing the collection as needed. */
    public synchronized void setObjectElement(Object o, long index) throws SQLException
    {
        if (index > length())
            elems = java.util.Arrays.copyOf(elems == null ? new Object[0] : elems, (int) index);
        elems[(int) index - 1] = o;
    }

    private static Object[] copy(Object[] a)
    {
        return a == null ? null : java.util.Arrays.copyOf(a, a.length, Object[].class);
    }
}
