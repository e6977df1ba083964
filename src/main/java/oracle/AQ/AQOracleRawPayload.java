package oracle.AQ;

/**
 *
 * This is the implementation specific RAW payload: a copy of
 * the bytes of the message.
 */
public class AQOracleRawPayload implements AQRawPayload
{
    private byte[] raw_data;

    /**
     * This method returns the bytes of the payload, or null if none were set.
     * @exception AQException      On error
     * @return byte[]
     */

    public byte[] getBytes() throws AQException
    {
        return raw_data;
    }

    /**
     * This method makes the first len bytes of value the payload.
     * @param value                Should be a byte array; the bytes to copy
     * @param len                  Number of bytes to copy
     * @exception AQException      On error
     */

    public void setStream(byte[] value, int len) throws AQException
    {
        if (value == null)
            AQUtil.throwAQEx(104);

        if (len > value.length)
            AQUtil.throwAQEx(189);

        raw_data = new byte[len];
        System.arraycopy(value, 0, raw_data, 0, len);
    }

}
