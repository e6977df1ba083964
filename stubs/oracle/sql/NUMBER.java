// Stand-in for Oracle's JDBC driver type oracle.sql.NUMBER (written from the project's calls).
package oracle.sql;

import java.math.BigDecimal;

/** An Oracle NUMBER, held as a BigDecimal; true is 1 and false is 0. */
public class NUMBER extends Datum
{
    /**
     * The driver's NUMBER keeps Oracle's byte encoding of the number; this stub keeps only a
     * BigDecimal and no byte form.
     */
    private final BigDecimal value;

    public NUMBER(boolean b) { value = b ? BigDecimal.ONE : BigDecimal.ZERO; }

    public NUMBER(byte b) { value = BigDecimal.valueOf(b); }

    public NUMBER(short s) { value = BigDecimal.valueOf(s); }

    public NUMBER(int i) { value = BigDecimal.valueOf(i); }

    public NUMBER(long l) { value = BigDecimal.valueOf(l); }

    public NUMBER(float f) { value = new BigDecimal(Float.toString(f)); }

    public NUMBER(double d) { value = BigDecimal.valueOf(d); }

    public boolean booleanValue() { return value.signum() != 0; }

    public byte byteValue() { return value.byteValue(); }

    public short shortValue() { return value.shortValue(); }

    public int intValue() { return value.intValue(); }

    public long longValue() { return value.longValue(); }

    public float floatValue() { return value.floatValue(); }

    public double doubleValue() { return value.doubleValue(); }

    public String stringValue()
    {
        return value.stripTrailingZeros().toPlainString();
    }

    public BigDecimal bigDecimalValue() { return value; }
}
