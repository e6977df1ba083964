package oracle.AQ;

/**
 *
 * The payload of a message in a queue of an object type.
 */
public interface AQObjectPayload
{
    void setPayloadData(Object data) throws AQException;

    Object getPayloadData() throws AQException;
}
