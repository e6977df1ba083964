// Stand-in for Oracle's JDBC driver type oracle.sql.BLOB (written from the project's calls).
package oracle.sql;

import java.sql.SQLException;

/**
 * An in-memory binary LOB, empty when new. The content lives in this object, so every holder of the same
 * BLOB sees the writes. Positions are 1-based.
 */
public class BLOB extends Datum
{
    private byte[] data = new byte[0];

    /** Writes the bytes at pos, growing the LOB (zero filled) as needed; returns the number written. */
    public synchronized int putBytes(long pos, byte[] bytes) throws SQLException
    {
        int off = (int) (pos - 1);
        if (off + bytes.length > data.length)
            data = java.util.Arrays.copyOf(data, off + bytes.length);
        System.arraycopy(bytes, 0, data, off, bytes.length);
        return bytes.length;
    }

    /** At most len bytes from pos. */
    public synchronized byte[] getBytes(long pos, int len) throws SQLException
    {
        int off = (int) Math.min(pos - 1, data.length);
        return java.util.Arrays.copyOfRange(data, off, Math.min(data.length, off + len));
    }
}
