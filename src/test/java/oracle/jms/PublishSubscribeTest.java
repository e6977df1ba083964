/*
 * Exercises topic publish and subscribe through AQjmsSession, each test against a database that
 * JmsTestSupport.newDatabase creates fresh, so no topic, message or subscriber carries over from
 * one test to the next. The helpers make a session and start topic "T" with a text-message payload
 * type. They also publish a text message that carries a "color" string property, and collect what
 * a consumer or browser holds as one comma-separated string, so each check is a single string
 * compare. Tests that need a second publisher open two connections to the same database and close
 * both in their finally blocks.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Enumeration;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSubscriber;

import org.junit.Test;

public class PublishSubscribeTest
{
  /** Two started connections to one new database. */
  static TopicConnection[] twoConnections() throws Exception
  {
    // Both connections are opened on the same sid, so they share one database. The no-local tests
    // need two connections so that a message can come from a connection other than the
    // subscriber's.
    String sid = JmsTestSupport.newDatabase();
    return new TopicConnection[] {JmsTestSupport.topicConnection(sid), JmsTestSupport.topicConnection(sid)};
  }

  static AQjmsSession session(TopicConnection c) throws Exception
  {
    // The session is non-transacted with AUTO_ACKNOWLEDGE, so a receive needs no commit. The cast
    // exposes the AQ calls used below: topic receivers, remote subscribers and browsers by
    // subscriber name.
    return (AQjmsSession) c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
  }

  static Topic topic(AQjmsSession s) throws Exception
  {
    return JmsTestSupport.startedTopic(s, "T", "SYS.AQ$_JMS_TEXT_MESSAGE");
  }

  static void publish(AQjmsSession s, Topic t, String text, String color) throws Exception
  {
    TextMessage m = s.createTextMessage(text);
    m.setStringProperty("color", color);
    s.createPublisher(t).publish(m);
  }

  /** The texts a consumer has now, in order, comma separated. */
  static String drain(MessageConsumer c) throws Exception
  {
    StringBuffer b = new StringBuffer();
    // receiveNoWait gives null as soon as nothing is available, which ends the loop, so drain
    // never blocks. A message that is not a TextMessage fails the cast.
    for (Message m = c.receiveNoWait(); m != null; m = c.receiveNoWait())
      b.append(b.length() == 0 ? "" : ",").append(((TextMessage) m).getText());
    return b.toString();
  }

  static String texts(Enumeration e) throws Exception
  {
    StringBuffer b = new StringBuffer();
    while (e.hasMoreElements())
      b.append(b.length() == 0 ? "" : ",").append(((TextMessage) e.nextElement()).getText());
    return b.toString();
  }

  static void assertRefused(int code, JMSException e)
  {
    // JMSException carries its error code as a string, so the expected number is compared as its
    // decimal text: 24035 must match "24035".
    assertEquals(String.valueOf(code), e.getErrorCode());
  }

  @Test
  public void durableSubscribersWithSelectorAndNoLocalGetTheirMessagesAndResubscribingAlters() throws Exception
  {
    TopicConnection[] c = twoConnections();
    TopicConnection ca = c[0], cb = c[1];
    try
    {
      AQjmsSession a = session(ca), b = session(cb);
      Topic t = topic(a);
      // RED takes only red messages from either connection. NOLOCAL, on connection b, takes every
      // color except what b itself publishes. So b-red reaches only RED, and a-blue reaches only
      // NOLOCAL.
      TopicSubscriber red = a.createDurableSubscriber(t, "RED", "color = 'red'", false);
      TopicSubscriber noLocal = b.createDurableSubscriber(t, "NOLOCAL", null, true);
      publish(a, t, "a-red", "red");
      publish(a, t, "a-blue", "blue");
      publish(b, t, "b-red", "red");
      assertEquals("a-red,b-red", drain(red));
      assertEquals("a-red,a-blue", drain(noLocal));
      red.close();
      // Creating the durable subscriber again under the same name with a new selector changes the
      // existing subscription rather than failing. From then on a-red2 is skipped and only a-blue2
      // arrives.
      red = a.createDurableSubscriber(t, "RED", "color = 'blue'", false);
      publish(a, t, "a-red2", "red");
      publish(a, t, "a-blue2", "blue");
      assertEquals("a-blue2", drain(red));
    }
    finally
    {
      ca.close();
      cb.close();
    }
  }

  @Test
  public void nonDurableSubscriberReceivesAndIsRemovedWhenClosed() throws Exception
  {
    TopicConnection c = JmsTestSupport.topicConnection(JmsTestSupport.newDatabase());
    try
    {
      AQjmsSession s = session(c);
      Topic t = topic(s);
      TopicSubscriber sub = s.createSubscriber(t);
      publish(s, t, "one", null);
      assertEquals("one", drain(sub));
      publish(s, t, "two", null);
      sub.close();
      // A receiver created under the closed subscriber's consumer name finds nothing. So "two",
      // which was published before close, went away together with the subscription.
      assertNull(s.createTopicReceiver(t, ((AQjmsConsumer) sub).cons_name, null).receiveNoWait());
    }
    finally
    {
      c.close();
    }
  }

  @Test
  public void unsubscribeByNameAndByTopicAndNameDropsTheSubscriptionsUnknownNamesRefused() throws Exception
  {
    TopicConnection[] c = twoConnections();
    TopicConnection ca = c[0], cb = c[1];
    try
    {
      AQjmsSession a = session(ca), b = session(cb);
      Topic t = topic(a);
      a.createDurableSubscriber(t, "BYNAME");
      a.createDurableSubscriber(t, "BYTOPIC");
      publish(a, t, "pending", null);
      a.unsubscribe("BYNAME");
      b.unsubscribe(t, "BYTOPIC");
      // Each durable subscription is made again and comes back without the "pending" message. This
      // shows that both unsubscribe forms dropped the queued delivery: by name on a, and by topic
      // and name on b.
      assertNull(a.createDurableSubscriber(t, "BYNAME").receiveNoWait());
      assertNull(a.createDurableSubscriber(t, "BYTOPIC").receiveNoWait());
      // Once BYNAME is gone, unsubscribing it by name alone from session b is expected to throw
      // InvalidDestinationException. Unsubscribing by topic with an unknown name is expected to
      // give code 24035.
      assertThrows(InvalidDestinationException.class, () -> b.unsubscribe("BYNAME"));
      assertRefused(24035, assertThrows(JMSException.class, () -> b.unsubscribe(t, "UNKNOWN")));
    }
    finally
    {
      ca.close();
      cb.close();
    }
  }

  @Test
  public void publishToRecipientListReachesOnlyTheNamedTopicReceiver() throws Exception
  {
    TopicConnection c = JmsTestSupport.topicConnection(JmsTestSupport.newDatabase());
    try
    {
      AQjmsSession s = session(c);
      Topic t = topic(s);
      TopicSubscriber sub = s.createDurableSubscriber(t, "SUB");
      ((AQjmsTopicPublisher) s.createPublisher(t)).publish(s.createTextMessage("direct"),
                                                           new AQjmsAgent[] { new AQjmsAgent("R1", null) });
      // The recipient list addresses the message to agent R1 only, so SUB, although it is
      // subscribed to the topic, gets nothing.
      assertEquals("direct", drain(s.createTopicReceiver(t, "R1", null)));
      assertNull(sub.receiveNoWait());
    }
    finally
    {
      c.close();
    }
  }

  @Test
  public void remoteSubscriberIsAddedAlteredAndRemoved() throws Exception
  {
    TopicConnection c = JmsTestSupport.topicConnection(JmsTestSupport.newDatabase());
    try
    {
      AQjmsSession s = session(c);
      Topic t = topic(s);
      AQjmsAgent remote = new AQjmsAgent("REMOTE", "SCOTT.T@OTHERDB");
      s.createRemoteSubscriber(t, remote, "color = 'red'");
      // Calling again with the same agent replaces the rule with the blue one instead of adding a
      // second subscriber. The blue message is still not receivable by a local receiver named
      // REMOTE, because its delivery belongs to an agent that has an address.
      s.createRemoteSubscriber(t, remote, "color = 'blue'");
      publish(s, t, "to-remote", "blue");
      assertNull(s.createTopicReceiver(t, "REMOTE", null).receiveNoWait());
      s.unsubscribe(t, remote);
      // The subscriber is already removed, so the second removal finds no subscriber and is
      // refused with 24035.
      assertRefused(24035, assertThrows(JMSException.class, () -> s.unsubscribe(t, remote)));
    }
    finally
    {
      c.close();
    }
  }

  @Test
  public void topicBrowserShowsSubscriberMessagesAndLockedBrowserPurgesSeen() throws Exception
  {
    TopicConnection c = JmsTestSupport.topicConnection(JmsTestSupport.newDatabase());
    try
    {
      AQjmsSession s = session(c);
      Topic t = topic(s);
      TopicSubscriber sub = s.createDurableSubscriber(t, "SUB");
      publish(s, t, "m1", "red");
      publish(s, t, "m2", "blue");
      // Browsing leaves the messages in place, so the next browser sees them again. With the blue
      // selector it shows only m2.
      assertEquals("m1,m2", texts(s.createBrowser(t, "SUB").getEnumeration()));
      assertEquals("m2", texts(s.createBrowser(t, "SUB", "color = 'blue'").getEnumeration()));
      TopicBrowser locked = s.createBrowser(t, "SUB", true);
      assertEquals("m1,m2", texts(locked.getEnumeration()));
      // purgeSeen on the locked browser removes the m1 and m2 it enumerated, which leaves m3 as
      // the only message SUB then drains.
      locked.purgeSeen();
      publish(s, t, "m3", "red");
      assertEquals("m3", drain(sub));
    }
    finally
    {
      c.close();
    }
  }

  @Test
  public void noLocalWithSelectorKeepsBothConditions() throws Exception
  {
    TopicConnection[] c = twoConnections();
    TopicConnection ca = c[0], cb = c[1];
    try
    {
      AQjmsSession a = session(ca), b = session(cb);
      Topic t = topic(a);
      TopicSubscriber sub = a.createDurableSubscriber(t, "SUB", "color = 'red'", true);
      publish(a, t, "a-red", "red");
      publish(b, t, "b-blue", "blue");
      publish(b, t, "b-red", "red");
      // a-red fails the no-local condition and b-blue fails the selector, so only b-red passes
      // both.
      assertEquals("b-red", drain(sub));
    }
    finally
    {
      ca.close();
      cb.close();
    }
  }

  @Test
  public void topicReceiverSelectorPicksAmongTheMessagesAddressedToIt() throws Exception
  {
    TopicConnection c = JmsTestSupport.topicConnection(JmsTestSupport.newDatabase());
    try
    {
      AQjmsSession s = session(c);
      Topic t = topic(s);
      AQjmsAgent[] r1 = { new AQjmsAgent("R1", null) };
      AQjmsTopicPublisher p = (AQjmsTopicPublisher) s.createPublisher(t);
      for (String color : new String[] { "red", "blue" })
      {
        TextMessage m = s.createTextMessage(color);
        m.setStringProperty("color", color);
        // Both messages go only to R1, through the recipient list rather than to subscribers.
        p.publish(m, r1);
      }
      // The selective receiver takes blue and leaves red in place, and the unfiltered receiver
      // then gets red. A selector therefore skips a message without removing it.
      assertEquals("blue", drain(s.createTopicReceiver(t, "R1", "color = 'blue'")));
      assertEquals("red", drain(s.createTopicReceiver(t, "R1", null)));
    }
    finally
    {
      c.close();
    }
  }

  @Test
  public void longSubscriberNamesAreCutToTwentyCharacters() throws Exception
  {
    TopicConnection c = JmsTestSupport.topicConnection(JmsTestSupport.newDatabase());
    try
    {
      AQjmsSession s = session(c);
      Topic t = topic(s);
      // The 26-letter name is kept as its first 20 letters, which is the name the receiver below
      // uses. The 23-letter name passed to unsubscribe is cut the same way, so it matches and does
      // not throw.
      s.createDurableSubscriber(t, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
      publish(s, t, "cut", null);
      assertEquals("cut", drain(s.createTopicReceiver(t, "ABCDEFGHIJKLMNOPQRST", null)));
      s.unsubscribe("ABCDEFGHIJKLMNOPQRSTUVW");
    }
    finally
    {
      c.close();
    }
  }

  @Test
  public void missingSubscriberNameOrRemoteAddressAndNonTopicAreRefused() throws Exception
  {
    TopicConnection c = JmsTestSupport.topicConnection(JmsTestSupport.newDatabase());
    try
    {
      AQjmsSession s = session(c);
      Topic t = topic(s);
      AQjmsAgent local = new AQjmsAgent("LOCAL", null);
      // A null subscriber name, whether on subscribe or on unsubscribe by topic, is expected to
      // give 116. An agent without an address, used as a remote subscriber, is expected to give
      // 197. A queue passed where a topic is required is expected to give 126.
      assertRefused(116, assertThrows(JMSException.class, () -> s.createDurableSubscriber(t, null)));
      assertRefused(116, assertThrows(JMSException.class, () -> s.unsubscribe(t, (String) null)));
      assertRefused(197, assertThrows(JMSException.class, () -> s.createRemoteSubscriber(t, local, null)));
      assertRefused(197, assertThrows(JMSException.class, () -> s.unsubscribe(t, local)));
      Queue q = JmsTestSupport.startedQueue(s, "Q", "SYS.AQ$_JMS_TEXT_MESSAGE");
      assertRefused(126, assertThrows(JMSException.class, () -> s.createDurableSubscriber((Topic) q, "SUB")));
    }
    finally
    {
      c.close();
    }
  }
}
