// Stand-in for Oracle's JDBC driver type oracle.sql.CLOB (written from the project's calls).
package oracle.sql;

import java.sql.SQLException;

/**
 * An in-memory character LOB, empty when new. The content lives in this object, so every holder of the same
 * CLOB sees the writes. Positions are 1-based.
 */
public class CLOB extends Datum
{
    private final StringBuilder data = new StringBuilder();

    /** Writes s at pos, growing the LOB (space filled) as needed; returns the number of characters written. */
    public synchronized int putString(long pos, String s) throws SQLException
    {
        int off = (int) (pos - 1);
        while (data.length() < off)
            data.append(' ');
        data.replace(off, Math.min(data.length(), off + s.length()), s);
        return s.length();
    }

    /** At most len characters from pos. */
    public synchronized String getSubString(long pos, int len) throws SQLException
    {
        int off = (int) Math.min(pos - 1, data.length());
        return data.substring(off, Math.min(data.length(), off + len));
    }
}
