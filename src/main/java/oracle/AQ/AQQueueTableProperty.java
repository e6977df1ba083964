package oracle.AQ;

/**
 *
 * The properties a queue table is created with: payload type
 * ("RAW" or an object type name such as "SYS.AQ$_JMS_TEXT_MESSAGE"),
 * sort order and whether it holds multi-consumer queues.
 */
public class AQQueueTableProperty
{
    String payload_type;
    String sort_order = null;
    boolean multi_consumer = false;

    public AQQueueTableProperty(String payloadType)
    {
        payload_type = payloadType;
    }

    /**
     * @param order                Should be a sort list such as "priority,enq_time"; null for the default
     */

    public void setSortOrder(String order)
    {
        sort_order = order;
    }

    public void setMultiConsumer(boolean multi)
    {
        multi_consumer = multi;
    }

}
