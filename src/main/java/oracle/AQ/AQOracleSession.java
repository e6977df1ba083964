package oracle.AQ;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *
 * This is the implementation of AQSession for Oracle: it works on the
 * caller's JDBC connection through DBMS_AQADM and the dictionary views.
 * The caller commits, rolls back and closes that connection.
 */
public class AQOracleSession implements AQSession
{
    Connection conn;

    public AQOracleSession(Connection conn)
    {
        this.conn = conn;
    }

    /**
     * This method creates the queue table owner.name.
     * @exception AQException      On error
     * @return AQQueueTable        an AQOracleQueueTable
     */

    public AQQueueTable createQueueTable(String owner, String name, AQQueueTableProperty property)
    throws AQException
    {
        if (property == null)
            AQUtil.throwAQEx(186);

        // the other arguments keep their defaults: no message grouping, no comment, not secure
        AQUtil.execute(conn, "AQOracleSession.createQueueTable",
                       "BEGIN dbms_aqadm.create_queue_table(queue_table => ?, queue_payload_type => ?, "
                       + "sort_list => ?, multiple_consumers => " + AQUtil.sqlBool(property.multi_consumer)
                       + "); END;",
                       new Object[] {AQUtil.qualify(owner, name), property.payload_type, property.sort_order});
        return getQueueTable(owner, name);
    }

    /**
     * This method looks up the queue table owner.name.
     * @exception AQException      On error (173 if there is no such table)
     * @return AQQueueTable        an AQOracleQueueTable
     */

    public AQQueueTable getQueueTable(String owner, String name) throws AQException
    {
        PreparedStatement stmt = null;

        AQOracleDebug.trace(AQOracleDebug.AQ_ORA_TR4, "AQOracleSession.getQueueTable", AQUtil.qualify(owner, name));
        try
        {
            stmt = conn.prepareStatement("SELECT type, object_type, recipients, secure FROM all_queue_tables "
                                         + "WHERE owner = ? AND queue_table = ?");
            AQUtil.bind(stmt, new Object[] {owner, name});
            ResultSet rs = stmt.executeQuery();
            if (!rs.next())
                AQUtil.throwAQEx(173, AQUtil.qualify(owner, name));

            return new AQOracleQueueTable(this, owner, name,
                                          "RAW".equalsIgnoreCase(rs.getString(1)) ? "RAW" : rs.getString(2),
                                          "MULTIPLE".equalsIgnoreCase(rs.getString(3)),
                                          "YES".equalsIgnoreCase(rs.getString(4)));
        }
        catch (SQLException e)
        {
            throw AQUtil.sqlEx("AQOracleSession.getQueueTable", e);
        }
        finally
        {
            AQUtil.close(stmt);
        }
    }

    /**
     * This method creates a queue in a queue table; the queue belongs to the owner of the table.
     * @exception AQException      On error
     * @return AQOracleQueue
     */

    public AQOracleQueue createQueue(AQQueueTable queueTable, String name, AQQueueProperty property)
    throws AQException
    {
        if (queueTable == null)
            AQUtil.throwAQEx(187);

        if (property == null)
            AQUtil.throwAQEx(185);

        AQOracleQueueTable table = (AQOracleQueueTable) queueTable;

        AQUtil.execute(conn, "AQOracleSession.createQueue",
                       "BEGIN dbms_aqadm.create_queue(queue_name => ?, queue_table => ?, queue_type => ?, "
                       + "max_retries => ?, retry_delay => ?, retention_time => ?, comment => ?); END;",
                       new Object[] {AQUtil.qualify(table.owner, name), AQUtil.qualify(table.owner, table.name),
                                     Integer.valueOf(property.getQueueType()), Integer.valueOf(property.getMaxRetries()),
                                     Double.valueOf(property.getRetryInterval()),
                                     Double.valueOf(property.getRetentionTime()), property.getComment()});
        return getQueue(table.owner, name);
    }

    /**
     * This method looks up the queue owner.name.
     * @exception AQException      On error (190 if there is no such queue)
     * @return AQOracleQueue
     */

    public AQOracleQueue getQueue(String owner, String name) throws AQException
    {
        AQQueueProperty property = new AQQueueProperty();
        String table = null;
        PreparedStatement stmt = null;

        AQOracleDebug.trace(AQOracleDebug.AQ_ORA_TR4, "AQOracleSession.getQueue", AQUtil.qualify(owner, name));
        try
        {
            stmt = conn.prepareStatement("SELECT queue_table, queue_type, max_retries, retry_delay, retention, "
                                         + "user_comment FROM all_queues WHERE owner = ? AND name = ?");
            AQUtil.bind(stmt, new Object[] {owner, name});
            ResultSet rs = stmt.executeQuery();
            if (!rs.next())
                AQUtil.throwAQEx(190, AQUtil.qualify(owner, name));

            table = rs.getString(1);
            property.setQueueType("EXCEPTION_QUEUE".equalsIgnoreCase(rs.getString(2))
                                  ? AQQueueProperty.EXCEPTION : AQQueueProperty.NORMAL);
            property.setMaxRetries(rs.getInt(3));
            property.setRetryInterval(rs.getDouble(4));
            if ("FOREVER".equalsIgnoreCase(rs.getString(5)))
                property.setRetentionTime(-1);
            else
                property.setRetentionTime(Double.parseDouble(rs.getString(5).trim()));
            property.setComment(rs.getString(6));
        }
        catch (SQLException e)
        {
            throw AQUtil.sqlEx("AQOracleSession.getQueue", e);
        }
        finally
        {
            AQUtil.close(stmt);
        }

        AQOracleQueueTable qt = (AQOracleQueueTable) getQueueTable(owner, table);

        return new AQOracleQueue(conn, owner, name, table, property,
                                 "RAW".equals(qt.payload_type) ? AQConstants.RAW_TYPE_PAYLOAD
                                 : AQConstants.OBJECT_TYPE_PAYLOAD,
                                 qt.payload_type, qt.secure, qt.multi_consumer);
    }

    /**
     * This method ends the session. The JDBC connection is the caller's and stays
     * open; the session holds nothing else.
     */

    public void close() throws AQException
    {
        AQOracleDebug.trace(AQOracleDebug.AQ_ORA_TR4, "AQOracleSession.close", "entry");
    }

}
