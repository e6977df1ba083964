// Stand-in for Oracle's JDBC driver type oracle.sql.Datum (written from the project's calls).
package oracle.sql;

import java.sql.SQLException;

/** Base of the oracle.sql values. Conversions a subclass does not support raise SQLException. */
public abstract class Datum
{
    public boolean booleanValue() throws SQLException { throw unsupported("boolean"); }

    public byte byteValue() throws SQLException { throw unsupported("byte"); }

    public int intValue() throws SQLException { throw unsupported("int"); }

    public long longValue() throws SQLException { throw unsupported("long"); }

    public float floatValue() throws SQLException { throw unsupported("float"); }

    public double doubleValue() throws SQLException { throw unsupported("double"); }

    public String stringValue() throws SQLException { throw unsupported("String"); }

    private SQLException unsupported(String to)
    {
        return new SQLException("Conversion of " + getClass().getName() + " to " + to + " not supported");
    }
}
