/*
 * Exercises the AQ session API against a database from JmsTestSupport. Each test opens a JDBC
 * connection as SCOTT, wraps it in an AQSession, builds queue tables and queues through it, and
 * then checks enqueue and dequeue results and the AQException codes for refused calls. The
 * before-method sets the shared conn and session fields that every test and startedQueue rely on.
 * The after-method closes that connection.
 */
package oracle.AQ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;

import oracle.jms.JmsTestSupport;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class AQApiTest
{
    Connection conn;
    AQSession session;

    @Before
    public void openSession() throws Exception
    {
        // Both classes are loaded before DriverManager and AQDriverManager are used, so any static
        // registration they do has already run when the connection and session are made.
        Class.forName("oracle.jdbc.driver.OracleDriver");
        Class.forName("oracle.AQ.AQOracleDriver");
        conn = DriverManager.getConnection(JmsTestSupport.url(JmsTestSupport.newDatabase()), "SCOTT", "tiger");
        session = AQDriverManager.createAQSession(conn);
    }

    @After
    public void closeConnection() throws Exception
    {
        conn.close();
    }

    /**
     * Builds the queue table NAME_T for the payload type and a queue NAME in it with default
     * properties, then starts the queue for enqueue and dequeue. For example,
     * startedQueue("RAW_Q", "RAW") makes table RAW_Q_T.
     */
    AQOracleQueue startedQueue(String name, String payloadType) throws Exception
    {
        AQQueueTable table = session.createQueueTable("SCOTT", name + "_T", new AQQueueTableProperty(payloadType));
        AQOracleQueue queue = session.createQueue(table, name, new AQQueueProperty());
        queue.start(true, true);
        return queue;
    }

    /**
     * The exception's own message is passed as the assertion message, so a wrong code shows the
     * actual error text.
     */
    static void assertAQError(int code, ThrowingRunnable r)
    {
        AQException e = assertThrows(AQException.class, r);
        assertEquals(e.getMessage(), code, e.getErrorCode());
    }

    @Test
    public void sessionCreatesGetsStartsStopsAndDropsQueues() throws Exception
    {
        // The multi-consumer flag set on the table property must be reported back by the table
        // found through getQueueTable.
        AQQueueTableProperty tprop = new AQQueueTableProperty("RAW");
        tprop.setMultiConsumer(true);
        session.createQueueTable("SCOTT", "MULTI_T", tprop);
        assertTrue(((AQOracleQueueTable) session.getQueueTable("SCOTT", "MULTI_T")).isMulticonsumerEnabled());

        final AQOracleQueue queue = startedQueue("AQ_Q", "RAW");
        AQOracleQueue found = session.getQueue("SCOTT", "AQ_Q");
        // The found queue reports the table name that startedQueue derived. It is single-consumer
        // because its table property never set multi-consumer.
        assertEquals("AQ_Q_T", found.getQueueTableName());
        assertEquals(AQConstants.RAW_TYPE_PAYLOAD, found.getPayloadType());
        assertFalse(found.isMultiConsumer());

        final AQMessage msg = queue.createMessage();
        msg.getRawPayload().setStream(new byte[] {1}, 1);
        queue.stop(true, false, true);
        assertAQError(25207, () -> queue.enqueue(msg));
        queue.start(true, true);
        queue.enqueue(msg);
        queue.stop(true, true, true);
        // Dropping the queue leaves its table in place. Queue lookup then fails with 190, and once
        // the table is dropped its lookup fails with 173.
        queue.drop();
        assertAQError(190, () -> session.getQueue("SCOTT", "AQ_Q"));
        session.getQueueTable("SCOTT", "AQ_Q_T").drop(false);
        assertAQError(173, () -> session.getQueueTable("SCOTT", "AQ_Q_T"));
        // An argument that is not a JDBC connection is refused with 183.
        assertAQError(183, () -> AQDriverManager.createAQSession("not a connection"));
    }

    @Test
    public void rawMessageRoundTripWithProperties() throws Exception
    {
        final AQOracleQueue queue = startedQueue("RAW_Q", "RAW");
        AQMessage msg = queue.createMessage();
        msg.getRawPayload().setStream(new byte[] {1, 2, 3, 4}, 3);
        msg.getMessageProperty().setPriority(7);
        msg.getMessageProperty().setCorrelation("corr-1");
        msg.getMessageProperty().setExpiration(3600);
        byte[] id = queue.enqueue(msg);
        conn.commit();

        AQMessage got = queue.dequeue(null, 0);
        assertArrayEquals(id, got.getMessageId());
        assertArrayEquals(new byte[] {1, 2, 3}, got.getRawPayload().getBytes());
        assertEquals(7, got.getMessageProperty().getPriority());
        assertEquals("corr-1", got.getMessageProperty().getCorrelation());
        assertEquals(3600, got.getMessageProperty().getExpiration());
        assertTrue(got.getMessageProperty().getEnqueueTime() != null);
        // After this commit the queue is empty, so a dequeue with wait 0 fails at once with 25228
        // instead of blocking. A wait of -2 is refused with 181.
        conn.commit();
        assertAQError(25228, () -> queue.dequeue(null, 0));
        assertAQError(181, () -> queue.dequeue(null, -2));
    }

    @Test
    public void objectMessagesRoundTripStructAndORAData() throws Exception
    {
        AQOracleQueue queue = startedQueue("OBJ_Q", "SCOTT.PERSON");
        AQMessage msg = queue.createMessage();
        msg.setObjectPayload(new AQOracleObjectPayload(new STRUCT("SCOTT.PERSON", conn, new Object[] {"Ann", 30})));
        queue.enqueue(msg);
        // The same message object is reused with its data swapped for an ORAData. The dequeued
        // "Bob" shows that enqueue builds the datum through toDatum with the connection.
        msg.getObjectPayload().setPayloadData(new ORAData()
        {
            public Datum toDatum(Connection c)
            {
                return new STRUCT("SCOTT.PERSON", c, new Object[] {"Bob", 40});
            }
        });
        msg.getMessageProperty().setCorrelation("second");
        queue.enqueue(msg);
        conn.commit();

        // Messages come back in enqueue order, and both payloads read back as STRUCT, including
        // the one enqueued as ORAData.
        STRUCT first = (STRUCT) queue.dequeue(null, 0).getObjectPayload().getPayloadData();
        assertEquals("Ann", first.getAttributes()[0]);
        AQMessage second = queue.dequeue(null, 0);
        assertEquals("Bob", ((STRUCT) second.getObjectPayload().getPayloadData()).getAttributes()[0]);
        assertEquals("second", second.getMessageProperty().getCorrelation());
    }

    @Test
    public void payloadOfTheWrongKindRefused() throws Exception
    {
        final AQOracleQueue raw = startedQueue("R_Q", "RAW");
        final AQMessage rawMsg = raw.createMessage();
        final AQMessage objMsg = startedQueue("O_Q", "SCOTT.PERSON").createMessage();
        // An object payload on a RAW queue's message and a raw payload on an object queue's
        // message are both refused with 171. A raw payload of a class other than
        // AQOracleRawPayload gets 129, non-object data gets 195, and enqueueing the RAW message
        // whose bytes were never set gets 104.
        assertAQError(171, () -> rawMsg.setObjectPayload(new AQOracleObjectPayload()));
        assertAQError(171, () -> objMsg.setRawPayload(new AQOracleRawPayload()));
        assertAQError(129, () -> rawMsg.setRawPayload(new AQRawPayload()
                {
                    public byte[] getBytes() { return null; }
                    public void setStream(byte[] value, int len) { }
                }));
        assertAQError(195, () -> objMsg.getObjectPayload().setPayloadData("text"));
        assertAQError(104, () -> raw.enqueue(rawMsg));
    }
}
