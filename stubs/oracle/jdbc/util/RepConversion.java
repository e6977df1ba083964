// Stand-in for Oracle's JDBC driver type oracle.jdbc.util.RepConversion (written from the project's calls).
package oracle.jdbc.util;

/** Hex text of raw bytes and back. */
public class RepConversion
{
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Two upper-case hex characters per byte; null gives "null". */
    public static String bArray2String(byte[] b)
    {
        if (b == null)
            return "null";
        StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b)
            s.append(HEX[(x >> 4) & 0xF]).append(HEX[x & 0xF]);
        return s.toString();
    }

    /**
     * Hex characters (as ASCII bytes, either case) to raw bytes; an odd count is read as if a
     * leading '0' were there; null gives null. A character that is not hex raises
     * NumberFormatException.
     */
    public static byte[] nibbles2bArray(byte[] hex)
    {
        if (hex == null)
            return null;
        int n = (hex.length + 1) / 2;
        byte[] b = new byte[n];
        int i = hex.length - 1;
        for (int k = n - 1; k >= 0; k--)
        {
            int lo = nibble(hex[i--]);
            int hi = i >= 0 ? nibble(hex[i--]) : 0;
            b[k] = (byte) ((hi << 4) | lo);
        }
        return b;
    }

    private static int nibble(byte c)
    {
        int d = Character.digit((char) c, 16);
        if (d < 0)
            throw new NumberFormatException("Not a hex character: " + (char) c);
        return d;
    }
}
