package oracle.AQ;

/**
 *
 * The payload of a message in a RAW queue.
 */
public interface AQRawPayload
{
    byte[] getBytes() throws AQException;

    void setStream(byte[] value, int len) throws AQException;
}
