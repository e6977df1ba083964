/*
 * Exercises the administration calls of AQjmsSession and AQjmsDestination: creating and looking up
 * queue tables, queues and topics, matching destination kinds to table kinds, stopping, starting,
 * altering and dropping a queue, granting and revoking privileges to a second user, propagation
 * schedules and AQ agents. Each test uses the queue session opened in the before-method and closes
 * its JMS connection afterwards. Refusals are checked through the AQjmsException error number, or
 * through the linked SQLException's code when the database refuses.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.Session;
import javax.jms.TextMessage;

import oracle.AQ.AQOracleQueueTable;
import oracle.AQ.AQQueueProperty;
import oracle.AQ.AQQueueTable;
import oracle.AQ.AQQueueTableProperty;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class AdministrationTest
{
  AQjmsSession s;

  @Before
  public void openSession() throws Exception
  {
    s = JmsTestSupport.queueSession();
  }

  @After
  public void closeConnection() throws Exception
  {
    s.getJmsConnection().close();
  }

  static AQjmsException assertJmsError(int code, ThrowingRunnable c)
  {
    AQjmsException e = assertThrows(AQjmsException.class, c);
    assertEquals(e.getMessage(), code, e.getErrorNumber());
    return e;
  }

  /**
   * All tables here carry the JMS text message type. A multi-consumer table holds topics and a
   * single-consumer table holds queues, as destinationInTheWrongKindOfTableRefused checks.
   */
  AQQueueTable table(String name, boolean multi) throws Exception
  {
    AQQueueTableProperty prop = new AQQueueTableProperty("SYS.AQ$_JMS_TEXT_MESSAGE");
    prop.setMultiConsumer(multi);
    return s.createQueueTable("SCOTT", name, prop);
  }

  @Test
  public void queueTablesCreatedAndLookedUp() throws Exception
  {
    table("SINGLE_T", false);
    table("MULTI_T", true);
    assertFalse(((AQOracleQueueTable) s.getQueueTable("SCOTT", "SINGLE_T")).isMulticonsumerEnabled());
    // Lookup ignores case: lower-case owner and table names still find MULTI_T.
    assertTrue(((AQOracleQueueTable) s.getQueueTable("scott", "multi_t")).isMulticonsumerEnabled());
    assertJmsError(173, () -> s.getQueueTable("SCOTT", "NONE_T"));
  }

  @Test
  public void queuesAndTopicsCreatedAndFoundAgain() throws Exception
  {
    AQjmsDestination q = (AQjmsDestination) s.createQueue(table("Q_T", false), "ORDERS", new AQjmsDestinationProperty());
    AQjmsDestination t = (AQjmsDestination) s.createTopic(table("T_T", true), "NEWS", new AQjmsDestinationProperty());
    assertEquals("SCOTT.ORDERS", q.getCompleteName());
    assertEquals("SCOTT.Q_T", q.getCompleteTableName());
    assertEquals("ORDERS", s.getQueue("SCOTT", "ORDERS").getQueueName());
    // A bare name resolves in the session user's schema, giving SCOTT.ORDERS. createTopic also
    // accepts an owner-qualified name.
    assertEquals("SCOTT.ORDERS", ((AQjmsDestination) s.createQueue("ORDERS")).getCompleteName());
    assertEquals("NEWS", s.getTopic("SCOTT", "NEWS").getTopicName());
    assertEquals("SCOTT.NEWS", ((AQjmsDestination) s.createTopic("SCOTT.NEWS")).getCompleteName());
    // AQ$_T_T_E is found as a queue although the test never created it, so it came into being with
    // topic table T_T.
    assertEquals("AQ$_T_T_E", s.getQueue("SCOTT", "AQ$_T_T_E").getQueueName());
    // Lookup by name alone returns null for an unknown destination, whereas getQueue throws 190.
    assertNull(s.createQueue("MISSING"));
    assertNull(s.createTopic("MISSING"));
    assertJmsError(190, () -> s.getQueue("SCOTT", "MISSING"));
  }

  @Test
  public void destinationInTheWrongKindOfTableRefused() throws Exception
  {
    final AQQueueTable single = table("SINGLE_T", false), multi = table("MULTI_T", true);
    // A queue in a multi-consumer table is refused with 144, and a topic in a single-consumer
    // table with 142. A topic of the EXCEPTION queue type is refused with 151 even in a
    // multi-consumer table.
    assertJmsError(144, () -> s.createQueue(multi, "Q1", new AQjmsDestinationProperty()));
    assertJmsError(142, () -> s.createTopic(single, "T1", new AQjmsDestinationProperty()));
    final AQjmsDestinationProperty exception = new AQjmsDestinationProperty();
    exception.setQueueType(AQQueueProperty.EXCEPTION);
    assertJmsError(151, () -> s.createTopic(multi, "T2", exception));
    s.createQueue(single, "Q3", new AQjmsDestinationProperty());
    s.createTopic(multi, "T3", new AQjmsDestinationProperty());
    // Fetching a destination as the wrong kind throws 130 or 142. Looking it up by name as the
    // wrong kind returns null instead.
    assertJmsError(130, () -> s.getQueue("SCOTT", "T3"));
    assertJmsError(142, () -> s.getTopic("SCOTT", "Q3"));
    assertNull(s.createQueue("T3"));
    assertNull(s.createTopic("Q3"));
  }

  @Test
  public void stoppedQueueRefusesAlteredReadsBackDroppedIsGone() throws Exception
  {
    final AQjmsDestination q = (AQjmsDestination) JmsTestSupport.startedQueue(s, "WORK", "SYS.AQ$_JMS_TEXT_MESSAGE");
    final QueueSender sender = s.createSender(q);
    final QueueReceiver receiver = s.createReceiver(q);
    sender.send(s.createTextMessage("before stop"));
    // Stopping only enqueue refuses new sends with 25207, yet the message sent before the stop can
    // still be received.
    q.stop(s, true, false, true);
    assertJmsError(25207, () -> sender.send(s.createTextMessage("x")));
    assertEquals("before stop", ((javax.jms.TextMessage) receiver.receiveNoWait()).getText());
    // Stopping dequeue makes receive fail with 120, linked to database error 25226. start then
    // re-enables both operations.
    q.stop(s, false, true, true);
    JMSException e = assertJmsError(120, () -> receiver.receiveNoWait());
    assertEquals(25226, ((java.sql.SQLException) e.getLinkedException()).getErrorCode());
    q.start(s, true, true);
    sender.send(s.createTextMessage("after start"));

    AQjmsDestinationProperty prop = new AQjmsDestinationProperty();
    prop.setMaxRetries(3);
    prop.setRetryInterval(2.5);
    prop.setRetentionTime(7.5);
    prop.setComment("altered");
    // The altered values are read back from a fresh getQueue, so they come from the database, not
    // from prop.
    q.alter(s, prop);
    AQQueueProperty back = ((AQjmsDestination) s.getQueue("SCOTT", "WORK")).getProperty();
    assertEquals(3, back.getMaxRetries());
    assertEquals(2.5, back.getRetryInterval(), 0);
    assertEquals(7.5, back.getRetentionTime(), 0);
    assertEquals("altered", back.getComment());
    // A retention time of -1 is stored and read back unchanged.
    prop.setRetentionTime(-1);
    q.alter(s, prop);
    assertEquals(-1, ((AQjmsDestination) s.getQueue("SCOTT", "WORK")).getProperty().getRetentionTime(), 0);

    // The queue is stopped for both operations before drop. Afterwards a by-name lookup returns
    // null.
    q.stop(s, true, true, true);
    q.drop(s);
    assertNull(s.createQueue("WORK"));
  }

  @Test
  public void grantedPrivilegesLetAnotherUserSendAndReceiveRevokedOnesNoLonger() throws Exception
  {
    String sid = JmsTestSupport.newDatabase();
    QueueConnection owner = JmsTestSupport.queueConnection(sid);
    // BOB logs on through a factory looked up for the same database, so both users see
    // SCOTT.PRIV_Q.
    QueueConnection bob = ((QueueConnectionFactory) JmsTestSupport.lookupFactory(sid, false))
        .createQueueConnection("BOB", "bob");
    bob.start();
    try
    {
      final AQjmsSession o = (AQjmsSession) owner.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      final AQjmsSession b = (AQjmsSession) bob.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      final AQjmsDestination q = (AQjmsDestination) JmsTestSupport.startedQueue(o, "PRIV_Q", "SYS.AQ$_JMS_TEXT_MESSAGE");
      final QueueSender sender = b.createSender(b.getQueue("SCOTT", "PRIV_Q"));
      final QueueReceiver receiver = b.createReceiver(b.getQueue("SCOTT", "PRIV_Q"));
      // Without a grant, BOB's send is refused by the database with ORA 1031.
      assertRefused(1031, () -> sender.send(b.createTextMessage("x")));
      q.grantQueuePrivilege(o, "ALL", "BOB", false);
      sender.send(b.createTextMessage("granted"));
      assertEquals("granted", ((TextMessage) receiver.receiveNoWait()).getText());
      // Revoking the queue privilege stops BOB's sends again. A message sent by the owner then
      // stays unreadable to BOB until the DEQUEUE_ANY system privilege is granted, and becomes
      // unreadable again after that is revoked.
      q.revokeQueuePrivilege(o, "ALL", "BOB");
      assertRefused(1031, () -> sender.send(b.createTextMessage("x")));
      o.createSender(q).send(o.createTextMessage("by system privilege"));
      assertRefused(1031, () -> receiver.receiveNoWait());
      o.grantSystemPrivilege("DEQUEUE_ANY", "BOB", false);
      assertEquals("by system privilege", ((TextMessage) receiver.receiveNoWait()).getText());
      o.revokeSystemPrivilege("DEQUEUE_ANY", "BOB");
      assertRefused(1031, () -> receiver.receiveNoWait());
      q.stop(o, true, true, true);
      q.drop(o);
      // Once the queue is dropped, granting on it fails with 24010.
      assertJmsError(24010, () -> q.grantQueuePrivilege(o, "ALL", "BOB", false));
    }
    finally
    {
      // Both connections are closed in finally, so a failed assertion still releases them.
      bob.close();
      owner.close();
    }
  }

  /** Refused by the database with this ORA- code. */
  static void assertRefused(int ora, ThrowingRunnable c)
  {
    // Only the linked exception's SQL error code is compared, so the refusal must carry a linked
    // SQLException.
    JMSException e = assertThrows(JMSException.class, c);
    assertEquals(e.getMessage(), ora, ((java.sql.SQLException) e.getLinkedException()).getErrorCode());
  }

  @Test
  public void propagationScheduleLifecycle() throws Exception
  {
    final AQjmsDestination q = (AQjmsDestination) JmsTestSupport.startedQueue(s, "PROP_Q", "SYS.AQ$_JMS_TEXT_MESSAGE");
    q.schedulePropagation(s, "REMOTE_DB", new java.util.Date(), Double.valueOf(60), "SYSDATE + 1", Double.valueOf(5));
    // Scheduling the same destination again, even spelled in lower case, is refused with 24041.
    assertJmsError(24041, () -> q.schedulePropagation(s, "remote_db", null, null, null, null));
    q.alterPropagationSchedule(s, "REMOTE_DB", Double.valueOf(120), null, Double.valueOf(10));
    q.disablePropagationSchedule(s, "REMOTE_DB");
    q.enablePropagationSchedule(s, "REMOTE_DB");
    q.unschedulePropagation(s, "REMOTE_DB");
    // After unscheduling, a second unschedule is refused with 24042.
    assertJmsError(24042, () -> q.unschedulePropagation(s, "REMOTE_DB"));
  }

  @Test
  public void aqAgentLifecycle() throws Exception
  {
    s.createAQAgent("WEB_AGENT");
    s.alterAQAgent("WEB_AGENT", true, false, "cn=web,dc=example,dc=com");
    s.enableDBAccess("WEB_AGENT", "SCOTT");
    s.disableDBAccess("WEB_AGENT", "SCOTT");
    final AQjmsAgent agent = new AQjmsAgent("WEB_AGENT", "SCOTT.WORK@REMOTE");
    s.bindAgent(agent, "cn=web,dc=example,dc=com");
    s.unbindAgent(agent);
    // Unbinding an agent that is no longer bound gives 24088, creating an existing agent gives
    // 24089, and dropping an already dropped agent gives 24088 again.
    assertJmsError(24088, () -> s.unbindAgent(agent));
    assertJmsError(24089, () -> s.createAQAgent("WEB_AGENT"));
    s.dropAQAgent("WEB_AGENT");
    assertJmsError(24088, () -> s.dropAQAgent("WEB_AGENT"));
  }
}
