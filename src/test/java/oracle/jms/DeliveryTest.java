/*
 * Checks delivery outside a plain synchronous receive: listeners on a receiver or on a session,
 * transacted and client-acknowledge sessions, temporary destinations, the unified Connection and
 * Session calls, and receive being refused while a session listener runs. Collector records each
 * message with the thread that delivered it, so a test can tell an AQjmsEventListener.Poller
 * delivery from an AQjmsEventListener.Connection push. pollersDone lets a test wait for polling
 * threads to end before it sends again and expects a push.
 */
package oracle.jms;

import static oracle.jms.JmsTestSupport.*;
import static org.junit.Assert.*;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.junit.Test;

public class DeliveryTest
{
  static final String TEXT = "SYS.AQ$_JMS_TEXT_MESSAGE";

  /**
   * Deliveries append to two parallel lists and notify under the object's monitor, and text waits
   * on that same monitor, so index i of both lists describes the (i+1)th delivery.
   */
  static class Collector implements MessageListener
  {
    final List<Message> got = new ArrayList<Message>();
    final List<Thread> threads = new ArrayList<Thread>();

    public synchronized void onMessage(Message m)
    {
      got.add(m);
      threads.add(Thread.currentThread());
      notifyAll();
    }

    /**
     * Returns the body of the nth delivery, counted from 1, within one fixed 5-second deadline
     * that repeated wakeups do not extend; if fewer have arrived by then it returns null, so the
     * caller's assertion fails rather than hangs.
     */
    synchronized String text(int n) throws Exception
    {
      long end = System.currentTimeMillis() + 5000;
      while (got.size() < n && System.currentTimeMillis() < end)
        wait(end - System.currentTimeMillis());
      return got.size() < n ? null : ((TextMessage) got.get(n - 1)).getText();
    }
  }

  /**
   * Joins each live Poller thread for up to 5 seconds apiece.
   */
  static void pollersDone() throws Exception
  {
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t instanceof AQjmsEventListener.Poller)
        t.join(5000);
  }

  /**
   * Null-tolerant, so a timed-out receive can be compared directly with an expected null.
   */
  static String text(Message m) throws JMSException
  {
    return m == null ? null : ((TextMessage) m).getText();
  }

  /**
   * A message queued before the listener is set arrives by polling; once polling has ended, later
   * sends are pushed, including a burst from another connection and a send after the connection is
   * stopped and started. Clearing the listener leaves the next message for synchronous receive.
   */
  @Test
  public void consumerListenerGetsQueuedMessageByPollAndLaterOnesByPushAlsoAfterRestart() throws Exception
  {
    String sid = newDatabase();
    AQjmsSession s = (AQjmsSession) queueConnection(sid).createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue q = startedQueue(s, "LQ", TEXT);
    QueueSender sender = s.createSender(q);
    sender.send(s.createTextMessage("queued"));
    Collector c = new Collector();
    QueueReceiver r = s.createReceiver(q);
    r.setMessageListener(c);
    assertEquals("queued", c.text(1));
    // Queued before the listener existed, so its delivery is expected from a Poller.
    assertTrue(c.threads.get(0) instanceof AQjmsEventListener.Poller);
    pollersDone();
    TextMessage later = s.createTextMessage("later");
    later.setJMSCorrelationID("c".repeat(128));
    sender.send(later);
    assertEquals("later", c.text(2));
    assertTrue(c.threads.get(1) instanceof AQjmsEventListener.Connection);
    QueueConnection sending = queueConnection(sid);
    QueueSender other = sending.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createSender(q);
    // The numbers 3 to 40 equal each message's 1-based position in the collector, so c.text(i)
    // checks both arrival and order.
    for (int i = 3; i <= 40; i++)
      other.send(s.createTextMessage("burst " + i));
    for (int i = 3; i <= 40; i++)
      assertEquals("burst " + i, c.text(i));
    s.getJmsConnection().stop();
    s.getJmsConnection().start();
    pollersDone();
    sender.send(s.createTextMessage("after restart"));
    assertEquals("after restart", c.text(41));
    // Index 40 is the 41st delivery, the "after restart" message.
    assertTrue(c.threads.get(40) instanceof AQjmsEventListener.Connection);
    r.setMessageListener(null);
    sender.send(s.createTextMessage("no listener"));
    // The pause gives any listener delivery time to happen before receive checks that the message
    // stayed queued.
    Thread.sleep(500);
    assertEquals("no listener", text(r.receive(1000)));
    sending.close();
    s.getJmsConnection().close();
  }

  @Test
  public void sessionListenerGetsMessagesOfItsSubscribers() throws Exception
  {
    AQjmsSession s = topicSession();
    Topic t = startedTopic(s, "LT", TEXT);
    // Subscribing before publishing keeps the first message waiting for S1.
    s.createDurableSubscriber(t, "S1");
    s.createPublisher(t).publish(s.createTextMessage("queued"));
    Collector c = new Collector();
    s.setMessageListener(c);
    assertEquals("queued", c.text(1));
    pollersDone();
    s.createPublisher(t).publish(s.createTextMessage("later"));
    assertEquals("later", c.text(2));
    assertTrue(c.threads.get(1) instanceof AQjmsEventListener.Connection);
    s.getJmsConnection().close();
  }

  @Test
  public void transactedSessionCommitsAndRollsBackSendsReceivesAndOwnSql() throws Exception
  {
    String sid = newDatabase();
    QueueConnection conn = queueConnection(sid);
    AQjmsSession s = (AQjmsSession) conn.createQueueSession(true, Session.SESSION_TRANSACTED);
    Queue q = startedQueue(s, "TQ", TEXT);
    QueueSender sender = s.createSender(q);
    QueueReceiver r = s.createReceiver(q);
    QueueConnection other = queueConnection(sid);
    QueueReceiver watcher = other.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(q);
    sender.send(s.createTextMessage("undone"));
    // The rollback discards "undone", so after commit only "kept" is in the queue.
    s.rollback();
    TextMessage kept = s.createTextMessage("kept");
    sender.send(kept);
    assertNull(watcher.receiveNoWait());
    s.commit();
    Message m = r.receive(1000);
    assertEquals("kept", text(m));
    assertFalse(m.getJMSRedelivered());
    // Rolling back the receive puts "kept" back; it returns marked redelivered with a delivery
    // count of 2.
    s.rollback();
    m = r.receive(1000);
    assertEquals("kept", text(m));
    assertTrue(m.getJMSRedelivered());
    assertEquals(2, m.getIntProperty("JMSXDeliveryCount"));
    s.commit();
    assertNull(watcher.receiveNoWait());

    sender.send(kept);
    // The uncommitted send shows in a query on the same database connection; the message ID minus
    // its first three characters is parsed as hex into the raw msgid value.
    PreparedStatement ps = s.getDBConnection().prepareStatement("select user_data from SCOTT.TQ_T where msgid = ?");
    ps.setBytes(1, java.util.HexFormat.of().parseHex(kept.getJMSMessageID().substring(3)));
    assertTrue(ps.executeQuery().next());
    // Rolling back the JDBC connection, not the session, also removes the sent message, so neither
    // receiver finds it.
    s.getDBConnection().rollback();
    assertNull(r.receiveNoWait());
    assertNull(watcher.receiveNoWait());

    other.close();
    conn.close();
    AQjmsSession plain = queueSession();
    // Commit on a non-transacted session throws IllegalStateException carrying the text of library
    // error 227.
    JMSException e = assertThrows(JMSException.class, () -> plain.commit());
    assertTrue(e instanceof javax.jms.IllegalStateException);
    assertEquals(AQjmsError.getMessage(227), e.getMessage());
    plain.getJmsConnection().close();
  }

  @Test
  public void clientAcknowledgeAndRecoverRedeliverTheUnacknowledged() throws Exception
  {
    // Not made through queueConnection, so start is called here before receiving.
    QueueConnection conn = ((QueueConnectionFactory) lookupFactory(newDatabase(), false))
        .createQueueConnection(USER, PASSWORD);
    conn.start();
    AQjmsSession s = (AQjmsSession) conn.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
    Queue q = startedQueue(s, "AQ", TEXT);
    QueueSender sender = s.createSender(q);
    sender.send(s.createTextMessage("a"));
    sender.send(s.createTextMessage("b"));
    QueueReceiver r = s.createReceiver(q);
    assertEquals("a", text(r.receive(1000)));
    s.recover();
    Message m = r.receive(1000);
    assertEquals("a", text(m));
    assertTrue(m.getJMSRedelivered());
    m.acknowledge();
    m = r.receive(1000);
    assertEquals("b", text(m));
    m.acknowledge();
    // Both messages have been acknowledged, so recover has nothing left to redeliver.
    s.recover();
    assertNull(r.receiveNoWait());
    conn.close();
  }

  @Test
  public void temporaryQueueAndTopicAreDroppedOnDeleteAndConnectionClose() throws Exception
  {
    QueueConnectionFactory f = (QueueConnectionFactory) lookupFactory(newDatabase(), false);
    QueueConnection conn = f.createQueueConnection(USER, PASSWORD);
    AQjmsSession s = (AQjmsSession) conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    TemporaryQueue tq = s.createTemporaryQueue();
    TemporaryTopic tt = s.createTemporaryTopic();
    QueueConnection other = f.createQueueConnection(USER, PASSWORD);
    AQjmsSession look = (AQjmsSession) other.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    assertEquals(tq.getQueueName(), ((AQjmsDestination) look.getQueue(USER, tq.getQueueName())).getQueueName());
    // Sending to the temporary queue through its own session fails with error code 108.
    assertEquals("108", assertThrows(JMSException.class, () -> s.createSender(tq).send(s.createTextMessage("x"))).getErrorCode());
    tq.delete();
    assertEquals("190", assertThrows(JMSException.class, () -> look.getQueue(USER, tq.getQueueName())).getErrorCode());
    assertEquals(tt.getTopicName(), ((AQjmsDestination) look.getTopic(USER, tt.getTopicName())).getTopicName());
    // The temporary topic is still found after the queue's delete and is gone once its creating
    // connection closes.
    conn.close();
    assertEquals("190", assertThrows(JMSException.class, () -> look.getTopic(USER, tt.getTopicName())).getErrorCode());
    other.close();
  }

  @Test
  public void unifiedCallsWorkOnQueueAndTopic() throws Exception
  {
    for (boolean topic : new boolean[] { false, true })
    {
      Connection c = ((ConnectionFactory) lookupFactory(newDatabase(), topic)).createConnection(USER, PASSWORD);
      c.start();
      AQjmsSession s = (AQjmsSession) c.createSession(false, Session.AUTO_ACKNOWLEDGE);
      Destination d = topic ? startedTopic(s, "UT", TEXT) : startedQueue(s, "UQ", TEXT);
      MessageConsumer all = s.createConsumer(d);
      MessageConsumer sel = s.createConsumer(d, "JMSCorrelationID = 'b'");
      // No selector and noLocal false, so on a topic this consumer also gets the connection's own
      // messages.
      MessageConsumer own = s.createConsumer(d, null, false);
      s.createProducer(d).send(s.createTextMessage("a"));
      TextMessage b = s.createTextMessage("b");
      b.setJMSCorrelationID("b");
      s.createProducer(null).send(d, b);
      assertEquals("b", text(sel.receive(1000)));
      assertEquals("a", text(all.receive(1000)));
      // A queue gives each message to one consumer, leaving none for own; a topic gives every
      // consumer a copy, so own sees "a" first.
      assertEquals(topic ? "a" : null, text(own.receiveNoWait()));
      c.close();
    }
  }

  /**
   * The listener blocks until the test has seen receive refused with error code 198, then records
   * the message; the timeout stops a hang from blocking the run.
   */
  @Test(timeout = 20000)
  public void sessionListenerForbidsReceive() throws Exception
  {
    AQjmsSession s = queueSession();
    Queue q = startedQueue(s, "RQ", TEXT);
    s.createSender(q).send(s.createTextMessage("held"));
    QueueReceiver r = s.createReceiver(q);
    CountDownLatch inside = new CountDownLatch(1), refusedMeanwhile = new CountDownLatch(1);
    Collector c = new Collector()
    {
      public void onMessage(Message m)
      {
        inside.countDown();
        try
        {
          // If not released within 5 seconds the message is not recorded, and c.text(1) later
          // returns null so the test fails.
          if (refusedMeanwhile.await(5, TimeUnit.SECONDS))
            super.onMessage(m);
        }
        catch (InterruptedException e)
        {
        }
      }
    };
    s.setMessageListener(c);
    inside.await();
    assertEquals("198", assertThrows(JMSException.class, () -> r.receive(100)).getErrorCode());
    refusedMeanwhile.countDown();
    assertEquals("held", c.text(1));
    s.getJmsConnection().close();
  }
}
