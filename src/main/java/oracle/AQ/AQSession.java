package oracle.AQ;

/**
 *
 * An AQ session: creates and looks up queue tables and queues.
 */
public interface AQSession
{
    AQQueueTable createQueueTable(String owner, String name, AQQueueTableProperty property)
    throws AQException;

    AQQueueTable getQueueTable(String owner, String name) throws AQException;

    AQOracleQueue createQueue(AQQueueTable queueTable, String name, AQQueueProperty property)
    throws AQException;

    AQOracleQueue getQueue(String owner, String name) throws AQException;

    void close() throws AQException;
}
