package oracle.AQ;

/**
 *
 * This is the implementation of AQQueueTable for Oracle: a queue table
 * as read from the dictionary by an AQOracleSession.
 */
public class AQOracleQueueTable implements AQQueueTable
{
    AQOracleSession session;
    String owner;
    String name;
    String payload_type;
    boolean multi_consumer;
    boolean secure;

    AQOracleQueueTable(AQOracleSession session, String owner, String name, String payloadType,
                       boolean multiConsumer, boolean secure)
    {
        this.session = session;
        this.owner = owner;
        this.name = name;
        this.payload_type = payloadType;
        this.multi_consumer = multiConsumer;
        this.secure = secure;
    }

    public boolean isMulticonsumerEnabled() throws AQException
    {
        return multi_consumer;
    }

    public boolean isSecure() throws AQException
    {
        return secure;
    }

    /**
     * This method returns the session that looked up this queue table.
     * @return AQSession
     */

    public AQSession getAQSession() throws AQException
    {
        return session;
    }

    /**
     * This method drops the queue table; with force, its queues too.
     * @param force                If false, the table must have no queues
     * @exception AQException      On error
     */

    public void drop(boolean force) throws AQException
    {
        AQUtil.execute(session.conn, "AQOracleQueueTable.drop",
                       "BEGIN dbms_aqadm.drop_queue_table(queue_table => ?, force => "
                       + AQUtil.sqlBool(force) + "); END;",
                       new Object[] {AQUtil.qualify(owner, name)});
    }

}
