package oracle.AQ;

/**
 *
 * This is the implementation of the AQ message specific
 * RDBMS object. This object is used to store the internal
 * message structure of the AQ implementation. This object
 * also provides the mechanism to set and get the payload.
 */
public class AQOracleMessage implements AQMessage
{
    private byte[] msg_id;
    private int pload_type;
    private AQOracleRawPayload r_payload;
    private AQOracleObjectPayload o_payload;
    private AQMessageProperty m_property;

    AQOracleMessage(int type, AQOracleRawPayload r_pload, AQMessageProperty m_prop)
    throws AQException
    {
        if (type != AQConstants.RAW_TYPE_PAYLOAD)
            AQUtil.throwAQEx (122, "Payload type must be AQConstants.RAW_TYPE_PAYLOAD");

        pload_type = type;
        r_payload = r_pload;
        o_payload = null;
        m_property = m_prop;
        msg_id = null;
    }

    AQOracleMessage(int type, AQOracleObjectPayload o_pload, AQMessageProperty m_prop)
    throws AQException
    {
        if (type != AQConstants.OBJECT_TYPE_PAYLOAD)
        {
            AQUtil.throwAQEx (122, "Payload type must be AQConstants.OBJECT_TYPE_PAYLOAD");
        }
        pload_type = type;
        o_payload = o_pload;
        r_payload = null;
        m_property = m_prop;
        msg_id = null;
    }

    /**
     * This constructor is implementation specific and is used
     * only by the implementation.<br><br>
     *
     * This constructor creates an AQOracleMessage for an AQ
     * implementation. For example, a dequeue operation on the
     * queue would fetch into this empty internal message structure
     * which will have valid information associated with it.
     * @param	payload_type 	    Should be either AQConstants.RAW_TYPE_PAYLOAD or AQConstants.OBJECT_TYPE_PAYLOAD
     * @exception AQException      On error
     */

    AQOracleMessage(int payload_type) throws AQException
    {
        if ((payload_type != AQConstants.RAW_TYPE_PAYLOAD) && (payload_type != AQConstants.OBJECT_TYPE_PAYLOAD))
            AQUtil.throwAQEx(129);

        pload_type = payload_type;
        o_payload = null;
        r_payload = null;
        m_property = null;
        msg_id = null;
    }

    /**
     * This method returns the message id internally assigned to this
     * message.
     * @exception AQException      On error
     * @return byte[]
     */

    public byte[] getMessageId() throws AQException
    {
        return msg_id;
    }

    /**
     * This method sets the message id internally assigned to this
     * message.
     * @param msgid            Should be byte array; Is a reference ofthe message/ string/ character/ etc array. if null, sets the msg_id to null internally
     * @exception AQException      On error
     */

    void setMessageId(byte[] msgid) throws AQException
    {
        msg_id = msgid;
    }

    /**
     * This method returns a AQRawPayload associated with the message
     * @exception AQException      On error
     * @return AQRawPayload
     */

    public AQRawPayload getRawPayload() throws AQException
    {
        return r_payload;
    }

    /**
     * This method accepts a AQRawPayload and make it the raw payload
     * of the message. If null, internally it stores null
     * @param payload          Should be a AQRawPayload; Is a reference o the raw payload
     * @exception AQException      On error
     * @return void
     */

    public void setRawPayload(AQRawPayload payload) throws AQException
    {
        Class cls = null;

        if (pload_type != AQConstants.RAW_TYPE_PAYLOAD)
            AQUtil.throwAQEx(171, "RAW");

        if (payload != null)
        {
            try
            {
                cls = Class.forName ("oracle.AQ.AQOracleRawPayload");
            }
            catch (Exception e)
            {
                AQUtil.throwAQEx(109);
            }

            if (cls.isInstance(payload))
                r_payload = (AQOracleRawPayload) payload;
            else
                AQUtil.throwAQEx(129);
        }
        else
            r_payload = null;
    }

    /**
     * This method returns the object payload set as the
     * payload of this message. This is returned as a
     * AQObjectPayload. NULL is returned in case no object
     * payload is available
     * @exception AQException      On error
     * @return AQObjectPayload
     */

    public AQObjectPayload getObjectPayload() throws AQException
    {
        return o_payload;
    }

    /**
     * This method stores the specified AQObjectPayload
     * as the object payload of the message. If null,
     * stores null internally
     * @param payload              Should be a AQObjectPayload; Is a reference to the AQObjectPayload
     * @exception AQException      On error
     * @return void
     */

    public void setObjectPayload(AQObjectPayload payload) throws AQException
    {
        Class cls = null;

        if (pload_type != AQConstants.OBJECT_TYPE_PAYLOAD)
            AQUtil.throwAQEx(171, "OBJECT");

        if (payload != null)
        {
            try
            {
                cls = Class.forName ("oracle.AQ.AQOracleObjectPayload");
            }
            catch (Exception e)
            {
                AQUtil.throwAQEx(109);
            }

            if (cls.isInstance(payload))
                o_payload = (AQOracleObjectPayload) payload;
            else
                AQUtil.throwAQEx(129);
        }
        else
            o_payload = null;
    }

    /**
     * This method returns a reference to the Message Property
     * associated with the queue
     * @exception AQException      On error
     * @return AQMessageProperty
     */

    public AQMessageProperty getMessageProperty() throws AQException
    {
        return m_property;
    }

    /**
     * This method sets/updates the reference to the Message Property
     * object
     * @param prop                 Should be a AQMessageProperty; Is a reference to the Message Property object
     * @exception AQException      On error
     * @return void
     */

    public void setMessageProperty(AQMessageProperty prop) throws AQException
    {
        m_property = prop;
    }

}
