// Stand-in for Oracle's JDBC driver type oracle.jpub.runtime.MutableStruct (written from the project's calls).
package oracle.jpub.runtime;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleTypes;
import oracle.sql.CustomDatum;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * The attributes of an object-type value, as used by the JPublisher-style classes.
 * getAttribute converts by the attribute's SQL type code: 4 Integer, 2 BigDecimal, 12 String,
 * 2002/2003 through the attribute's factory (the STRUCT/ARRAY itself when there is none);
 * anything else (RAW byte[], BLOB, CLOB) as stored. The converted value is kept, so repeated
 * calls give the same object.
 */
public class MutableStruct
{
    private final Object[] attrs;
    private final int[] sqlTypes;
    private final ORADataFactory[] factories;

    public MutableStruct(Object[] attrs, int[] sqlTypes, ORADataFactory[] factories)
    {
        this.attrs = attrs;
        this.sqlTypes = sqlTypes;
        this.factories = factories;
    }

    /** Wraps a database value; the attributes are copied from s (LOBs stay shared). */
    public MutableStruct(STRUCT s, int[] sqlTypes, ORADataFactory[] factories)
    {
        this(new Object[sqlTypes.length], sqlTypes, factories);
        Object[] a = s.getAttributes();
        System.arraycopy(a, 0, attrs, 0, Math.min(a.length, attrs.length));
    }

    public synchronized Object getAttribute(int i) throws SQLException
    {
        Object v = convert(attrs[i], sqlTypes[i], factories[i]);
        attrs[i] = v;
        return v;
    }

    public synchronized void setAttribute(int i, Object v) throws SQLException
    {
        attrs[i] = v;
    }

    /** A STRUCT named sqlName; ORAData/CustomDatum attributes become their own toDatum(c). */
    public synchronized Datum toDatum(Connection c, String sqlName) throws SQLException
    {
        Object[] out = new Object[attrs.length];
        for (int i = 0; i < attrs.length; i++)
            out[i] = toDatumValue(attrs[i], c);
        return new STRUCT(sqlName, c, out);
    }

    static Object toDatumValue(Object v, Connection c) throws SQLException
    {
        if (v instanceof ORAData)
            return ((ORAData) v).toDatum(c);
        if (v instanceof CustomDatum)
            return ((CustomDatum) v).toDatum(c);
        return v;
    }

    static Object convert(Object v, int sqlType, ORADataFactory f) throws SQLException
    {
        if (v == null)
            return null;
        switch (sqlType)
        {
        case OracleTypes.INTEGER:
            if (v instanceof Integer)
                return v;
            if (v instanceof Number)
                return Integer.valueOf(((Number) v).intValue());
            if (v instanceof Datum)
                return Integer.valueOf(((Datum) v).intValue());
            break;
        case OracleTypes.NUMBER:
            if (v instanceof BigDecimal)
                return v;
            if (v instanceof NUMBER)
                return ((NUMBER) v).bigDecimalValue();
            if (v instanceof Number)
                return new BigDecimal(v.toString());
            break;
        case OracleTypes.VARCHAR:
            if (v instanceof Datum)
                return ((Datum) v).stringValue();
            return v.toString();
        case OracleTypes.STRUCT:
        case OracleTypes.ARRAY:
            if (f != null && v instanceof Datum)
                return f.create((Datum) v, sqlType);
            break;
        }
        return v;
    }
}
