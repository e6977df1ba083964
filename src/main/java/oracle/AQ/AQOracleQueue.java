package oracle.AQ;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import javax.jms.JMSException;

import oracle.jms.AQjmsSession;
import oracle.sql.CustomDatum;
import oracle.sql.ORAData;

/**
 *
 * This is the Oracle implementation of a queue: administration through
 * DBMS_AQADM, and enqueue and dequeue of AQOracleMessages through DBMS_AQ
 * on a JDBC connection. Enqueues and dequeues become visible when the
 * caller commits that connection.
 */
public class AQOracleQueue
{
    private Connection conn;
    private String owner;
    private String name;
    private String table;
    private AQQueueProperty property;
    private int pload_type;
    private String p_data_type;
    private boolean secure;
    private boolean multi_consumer;

    /**
     * This constructor makes a queue object on the JDBC connection of
     * a JMS session, from what the JMS destination knows of the queue.
     * @param table                Is the queue table name, without owner
     * @param payloadType          Should be AQConstants.RAW_TYPE_PAYLOAD or AQConstants.OBJECT_TYPE_PAYLOAD
     * @param payloadDataType      Is the object type name of the payload
     * @exception AQException      On error
     */

    public AQOracleQueue(AQjmsSession session, String owner, String name, String table,
                         AQQueueProperty property, int payloadType, String payloadDataType, boolean secure)
    throws AQException
    {
        this(dbConnection(session), owner, name, table, property, payloadType, payloadDataType, secure, false);
    }

    AQOracleQueue(Connection conn, String owner, String name, String table, AQQueueProperty property,
                  int payloadType, String payloadDataType, boolean secure, boolean multiConsumer)
    {
        this.conn = conn;
        this.owner = owner;
        this.name = name;
        this.table = table;
        this.property = property;
        this.pload_type = payloadType;
        this.p_data_type = payloadDataType;
        this.secure = secure;
        this.multi_consumer = multiConsumer;
    }

    private static Connection dbConnection(AQjmsSession session) throws AQException
    {
        try
        {
            return session.getDBConnection();
        }
        catch (JMSException e)
        {
            AQUtil.throwAQEx(194, null, e);
            return null;
        }
    }

    public void start(boolean enqueue, boolean dequeue) throws AQException
    {
        AQUtil.execute(conn, "AQOracleQueue.start",
                       "BEGIN dbms_aqadm.start_queue(queue_name => ?, enqueue => " + AQUtil.sqlBool(enqueue)
                       + ", dequeue => " + AQUtil.sqlBool(dequeue) + "); END;",
                       new Object[] {qname()});
    }

    public void stop(boolean enqueue, boolean dequeue, boolean wait) throws AQException
    {
        AQUtil.execute(conn, "AQOracleQueue.stop",
                       "BEGIN dbms_aqadm.stop_queue(queue_name => ?, enqueue => " + AQUtil.sqlBool(enqueue)
                       + ", dequeue => " + AQUtil.sqlBool(dequeue) + ", wait => " + AQUtil.sqlBool(wait) + "); END;",
                       new Object[] {qname()});
    }

    /**
     * This method alters the maximum number of retries, retry interval,
     * retention time and comment of the queue (not its type).
     * @exception AQException      On error
     */

    public void alterQueue(AQQueueProperty prop) throws AQException
    {
        if (prop == null)
            AQUtil.throwAQEx(185);

        AQUtil.execute(conn, "AQOracleQueue.alterQueue",
                       "BEGIN dbms_aqadm.alter_queue(queue_name => ?, max_retries => ?, retry_delay => ?, "
                       + "retention_time => ?, comment => ?); END;",
                       new Object[] {qname(), Integer.valueOf(prop.getMaxRetries()),
                                     Double.valueOf(prop.getRetryInterval()),
                                     Double.valueOf(prop.getRetentionTime()), prop.getComment()});
    }

    public void drop() throws AQException
    {
        AQUtil.execute(conn, "AQOracleQueue.drop", "BEGIN dbms_aqadm.drop_queue(queue_name => ?); END;",
                       new Object[] {qname()});
    }

    /**
     * This method schedules the propagation of the queue's messages to
     * destination (a database link; null for this database). Null
     * arguments take the database's defaults.
     * @exception AQException      On error
     */

    public void schedulePropagation(String destination, Date startTime, Double duration,
                                    String nextTime, Double latency) throws AQException
    {
        AQUtil.execute(conn, "AQOracleQueue.schedulePropagation",
                       "BEGIN dbms_aqadm.schedule_propagation(queue_name => ?, destination => ?, "
                       + "start_time => ?, duration => ?, next_time => ?, latency => ?); END;",
                       new Object[] {qname(), destination,
                                     (startTime == null) ? null : new Timestamp(startTime.getTime()),
                                     duration, nextTime, latency});
    }

    public void unschedulePropagation(String destination) throws AQException
    {
        AQUtil.execute(conn, "AQOracleQueue.unschedulePropagation",
                       "BEGIN dbms_aqadm.unschedule_propagation(queue_name => ?, destination => ?); END;",
                       new Object[] {qname(), destination});
    }

    public void alterPropagationSchedule(String destination, Double duration, String nextTime, Double latency)
    throws AQException
    {
        AQUtil.execute(conn, "AQOracleQueue.alterPropagationSchedule",
                       "BEGIN dbms_aqadm.alter_propagation_schedule(queue_name => ?, destination => ?, "
                       + "duration => ?, next_time => ?, latency => ?); END;",
                       new Object[] {qname(), destination, duration, nextTime, latency});
    }

    public void enablePropagationSchedule(String destination) throws AQException
    {
        AQUtil.execute(conn, "AQOracleQueue.enablePropagationSchedule",
                       "BEGIN dbms_aqadm.enable_propagation_schedule(queue_name => ?, destination => ?); END;",
                       new Object[] {qname(), destination});
    }

    public void disablePropagationSchedule(String destination) throws AQException
    {
        AQUtil.execute(conn, "AQOracleQueue.disablePropagationSchedule",
                       "BEGIN dbms_aqadm.disable_propagation_schedule(queue_name => ?, destination => ?); END;",
                       new Object[] {qname(), destination});
    }

    public void grantQueuePrivilege(String privilege, String grantee, boolean grantOption) throws AQException
    {
        AQUtil.execute(conn, "AQOracleQueue.grantQueuePrivilege",
                       "BEGIN dbms_aqadm.grant_queue_privilege(privilege => ?, queue_name => ?, grantee => ?, "
                       + "grant_option => " + AQUtil.sqlBool(grantOption) + "); END;",
                       new Object[] {privilege, qname(), grantee});
    }

    public void revokeQueuePrivilege(String privilege, String revokee) throws AQException
    {
        AQUtil.execute(conn, "AQOracleQueue.revokeQueuePrivilege",
                       "BEGIN dbms_aqadm.revoke_queue_privilege(privilege => ?, queue_name => ?, grantee => ?); END;",
                       new Object[] {privilege, qname(), revokee});
    }

    /**
     * This method returns a new message for this queue, with an empty payload
     * of the queue's payload type and default message properties.
     * @exception AQException      On error
     * @return AQMessage           an AQOracleMessage
     */

    public AQMessage createMessage() throws AQException
    {
        if (pload_type == AQConstants.RAW_TYPE_PAYLOAD)
            return new AQOracleMessage(pload_type, new AQOracleRawPayload(), new AQMessageProperty());
        else
            return new AQOracleMessage(pload_type, new AQOracleObjectPayload(), new AQMessageProperty());
    }

    /**
     * This method enqueues a message with its payload and its priority,
     * expiration and correlation.
     * @exception AQException      On error (104 if the message has no payload of the queue's type)
     * @return byte[]              the message id
     */

    public byte[] enqueue(AQMessage message) throws AQException
    {
        CallableStatement stmt = null;
        Object payload = null;

        AQOracleDebug.trace(AQOracleDebug.AQ_ORA_TR4, "AQOracleQueue.enqueue", qname());
        if (message == null)
            AQUtil.throwAQEx(133);

        AQMessageProperty prop = message.getMessageProperty();
        if (prop == null)
            prop = new AQMessageProperty();

        if (pload_type == AQConstants.RAW_TYPE_PAYLOAD)
        {
            if (message.getRawPayload() != null)
                payload = message.getRawPayload().getBytes();
        }
        else if (message.getObjectPayload() != null)
            payload = message.getObjectPayload().getPayloadData();

        if (payload == null)
            AQUtil.throwAQEx(104);

        try
        {
            if (payload instanceof ORAData)
                payload = ((ORAData) payload).toDatum(conn);
            else if (payload instanceof CustomDatum)
                payload = ((CustomDatum) payload).toDatum(conn);

            stmt = conn.prepareCall("DECLARE enq_opt dbms_aq.enqueue_options_t; "
                                    + "msg_prop dbms_aq.message_properties_t; msg_id RAW(16); BEGIN "
                                    + "msg_prop.priority := ?; msg_prop.expiration := ?; msg_prop.correlation := ?; "
                                    + "dbms_aq.enqueue(queue_name => ?, enqueue_options => enq_opt, "
                                    + "message_properties => msg_prop, payload => ?, msgid => msg_id); "
                                    + "? := msg_id; END;");
            AQUtil.bind(stmt, new Object[] {Integer.valueOf(prop.priority), Integer.valueOf(prop.expiration),
                                            prop.correlation, qname(), payload});
            stmt.registerOutParameter(6, Types.BINARY);
            stmt.execute();
            return stmt.getBytes(6);
        }
        catch (SQLException e)
        {
            throw AQUtil.sqlEx("AQOracleQueue.enqueue", e);
        }
        finally
        {
            AQUtil.close(stmt);
        }
    }

    /**
     * This method removes the first message available to consumerName
     * and returns it with its id, payload and properties.
     * @param consumerName         Should be the subscriber's name for a multi-consumer queue, else null
     * @param wait                 Seconds to wait for a message; 0 for none, -1 for ever
     * @exception AQException      On error (25228 if no message came within wait)
     * @return AQMessage           an AQOracleMessage
     */

    public AQMessage dequeue(String consumerName, int wait) throws AQException
    {
        CallableStatement stmt = null;
        boolean raw = (pload_type == AQConstants.RAW_TYPE_PAYLOAD);
        int[] prop_types = {Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.TIMESTAMP};

        AQOracleDebug.trace(AQOracleDebug.AQ_ORA_TR4, "AQOracleQueue.dequeue", qname());
        if (wait < -1)
            AQUtil.throwAQEx(181);

        AQOracleMessage message = (AQOracleMessage) createMessage();
        AQMessageProperty prop = message.getMessageProperty();

        try
        {
            stmt = conn.prepareCall("DECLARE deq_opt dbms_aq.dequeue_options_t; "
                                    + "msg_prop dbms_aq.message_properties_t; msg_id RAW(16); payload "
                                    + (raw ? "RAW(32767)" : p_data_type) + "; BEGIN "
                                    + "deq_opt.consumer_name := ?; deq_opt.dequeue_mode := ?; "
                                    + "deq_opt.navigation := ?; deq_opt.wait := ?; "
                                    + "dbms_aq.dequeue(queue_name => ?, dequeue_options => deq_opt, "
                                    + "message_properties => msg_prop, payload => payload, msgid => msg_id); "
                                    + "? := msg_id; ? := payload; ? := msg_prop.priority; "
                                    + "? := msg_prop.expiration; ? := msg_prop.correlation; "
                                    + "? := msg_prop.enqueue_time; END;");
            // dequeue mode 3 = remove, navigation 1 = first message
            AQUtil.bind(stmt, new Object[] {consumerName, Integer.valueOf(3), Integer.valueOf(1),
                                            Integer.valueOf(wait), qname()});
            stmt.registerOutParameter(6, Types.BINARY);
            if (raw)
                stmt.registerOutParameter(7, Types.BINARY);
            else
                stmt.registerOutParameter(7, Types.STRUCT, p_data_type);
            for (int i = 0; i < prop_types.length; i++)
                stmt.registerOutParameter(8 + i, prop_types[i]);
            stmt.execute();

            message.setMessageId(stmt.getBytes(6));
            if (raw)
            {
                byte[] bytes = stmt.getBytes(7);
                message.getRawPayload().setStream(bytes, bytes.length);
            }
            else
                message.getObjectPayload().setPayloadData(stmt.getObject(7));
            prop.priority = stmt.getInt(8);
            prop.expiration = stmt.getInt(9);
            prop.correlation = stmt.getString(10);
            prop.enqueue_time = stmt.getTimestamp(11);
            return message;
        }
        catch (SQLException e)
        {
            throw AQUtil.sqlEx("AQOracleQueue.dequeue", e);
        }
        finally
        {
            AQUtil.close(stmt);
        }
    }

    /**
     * This method returns the queue's properties: those read from the
     * dictionary when the queue was looked up, or those the JMS
     * destination passed in. The flag is not used.
     * @return AQQueueProperty
     */

    public AQQueueProperty getProperty(boolean refresh) throws AQException
    {
        return property;
    }

    public String getOwner() throws AQException
    {
        return owner;
    }

    public String getName() throws AQException
    {
        return name;
    }

    /**
     * @return the queue table name, without owner
     */

    public String getQueueTableName() throws AQException
    {
        return table;
    }

    public int getPayloadType() throws AQException
    {
        return pload_type;
    }

    /**
     * @return the object type name of the payload ("RAW" for a RAW queue looked up by a session)
     */

    public String getObjectPayloadType() throws AQException
    {
        return p_data_type;
    }

    public boolean isSecure() throws AQException
    {
        return secure;
    }

    /**
     * @return true for a queue of a multi-consumer queue table (false for queues made by the JMS constructor)
     */

    public boolean isMultiConsumer() throws AQException
    {
        return multi_consumer;
    }

    /**
     * This method releases the queue object. The JDBC connection stays open.
     */

    public void close() throws AQException
    {
        AQOracleDebug.trace(AQOracleDebug.AQ_ORA_TR4, "AQOracleQueue.close", qname());
    }

    private String qname()
    {
        return AQUtil.qualify(owner, name);
    }

}
