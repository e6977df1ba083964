/*
 * Declares an AQ message as an id plus properties and either a RAW or an object payload; the
 * queue's payload type decides which payload pair applies.
 */
package oracle.AQ;

/**
 *
 * An AQ message: message id, payload and message properties.
 */
public interface AQMessage
{
    byte[] getMessageId() throws AQException;

    AQRawPayload getRawPayload() throws AQException;

    void setRawPayload(AQRawPayload payload) throws AQException;

    AQObjectPayload getObjectPayload() throws AQException;

    void setObjectPayload(AQObjectPayload payload) throws AQException;

    AQMessageProperty getMessageProperty() throws AQException;

    void setMessageProperty(AQMessageProperty prop) throws AQException;
}
