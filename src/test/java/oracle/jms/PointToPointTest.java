/*
 * Sends and receives through fresh queues to check that bodies, headers and properties survive the
 * round trip: text, bytes, map, stream and object bodies at a small and a large size, a stream
 * from another implementation, and user object type payloads read with a factory. It also covers
 * the receive forms, selectors, library-specific receive options and browsing. received and
 * browsed concatenate the text bodies they get, so a whole result is a single string compare.
 */
package oracle.jms;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.junit.Test;

import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

public class PointToPointTest
{
  static final String TEXT = "SYS.AQ$_JMS_TEXT_MESSAGE";

  static String repeat(String s, int n)
  {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < n; i++)
      b.append(s);
    return b.toString();
  }

  /**
   * Closes the session's connection, which ends the session along with it.
   */
  static void close(AQjmsSession s) throws JMSException
  {
    s.getJmsConnection().close();
  }

  @Test
  public void textMessageRoundTripShortAndClob() throws Exception
  {
    AQjmsSession s = JmsTestSupport.queueSession();
    Queue q = JmsTestSupport.startedQueue(s, "TQ", TEXT);
    // A 4500-character body, sent after a short one; both must come back unchanged and in send
    // order.
    String big = repeat("0123456789", 450);
    QueueSender sender = s.createSender(q);
    sender.send(s.createTextMessage("short"));
    sender.send(s.createTextMessage(big));
    QueueReceiver r = s.createReceiver(q);
    assertEquals("short", ((TextMessage) r.receive(1000)).getText());
    assertEquals(big, ((TextMessage) r.receive(1000)).getText());
    close(s);
  }

  @Test
  public void bytesMapStreamObjectRoundTripShortAndBlob() throws Exception
  {
    AQjmsSession s = JmsTestSupport.queueSession();
    Queue bq = JmsTestSupport.startedQueue(s, "BQ", "SYS.AQ$_JMS_BYTES_MESSAGE");
    Queue mq = JmsTestSupport.startedQueue(s, "MQ", "SYS.AQ$_JMS_MAP_MESSAGE");
    Queue sq = JmsTestSupport.startedQueue(s, "SQ", "SYS.AQ$_JMS_STREAM_MESSAGE");
    Queue oq = JmsTestSupport.startedQueue(s, "OQ", "SYS.AQ$_JMS_OBJECT_MESSAGE");
    // Each body type is tried at 10 and at 3000 bytes or characters.
    for (int size : new int[] { 10, 3000 })
    {
      byte[] data = new byte[size];
      // Bytes are multiples of 7 truncated to a byte, e.g. i = 40 gives 280, stored as 24.
      for (int i = 0; i < size; i++)
        data[i] = (byte) (i * 7);
      String str = repeat("x", size);

      BytesMessage b = s.createBytesMessage();
      b.writeBytes(data);
      b.writeInt(size);
      s.createSender(bq).send(b);
      MapMessage m = s.createMapMessage();
      m.setString("s", str);
      m.setInt("i", size);
      m.setBytes("b", data);
      s.createSender(mq).send(m);
      StreamMessage st = s.createStreamMessage();
      st.writeBytes(data);
      st.writeString(str);
      st.writeLong(size);
      s.createSender(sq).send(st);
      // StringBuffer has no value equals, so the check below compares its text.
      s.createSender(oq).send(s.createObjectMessage(new StringBuffer(str)));

      BytesMessage rb = (BytesMessage) s.createReceiver(bq).receiveNoWait();
      byte[] got = new byte[size];
      // The body length counts the data plus the 4 bytes of the int.
      assertEquals(size + 4, rb.getBodyLength());
      assertEquals(size, rb.readBytes(got));
      assertArrayEquals(data, got);
      assertEquals(size, rb.readInt());
      MapMessage rm = (MapMessage) s.createReceiver(mq).receiveNoWait();
      assertEquals(str, rm.getString("s"));
      assertEquals(size, rm.getInt("i"));
      assertArrayEquals(data, rm.getBytes("b"));
      StreamMessage rs = (StreamMessage) s.createReceiver(sq).receiveNoWait();
      // Bytes written as one stream field come back whole from readObject as a byte array.
      assertArrayEquals(data, (byte[]) rs.readObject());
      assertEquals(str, rs.readString());
      assertEquals(size, rs.readLong());
      ObjectMessage ro = (ObjectMessage) s.createReceiver(oq).receiveNoWait();
      assertEquals(str, ro.getObject().toString());
    }
    // A message built by another implementation must arrive with its three values in order, the
    // null included.
    s.createSender(sq).send(foreignStream("a", null, "b"));
    StreamMessage rf = (StreamMessage) s.createReceiver(sq).receiveNoWait();
    assertEquals("a", rf.readString());
    assertNull(rf.readObject());
    assertEquals("b", rf.readString());
    close(s);
  }

  /** A stream message of another provider holding the values; its other calls answer defaults. */
  static StreamMessage foreignStream(Object... values)
  {
    // A one-element array holds the read position so the handler lambda can change it.
    int[] next = { 0 };
    return (StreamMessage) Proxy.newProxyInstance(StreamMessage.class.getClassLoader(),
                                                  new Class[] { StreamMessage.class }, (p, m, a) ->
    {
      // reset rewinds; readObject returns the values in order and throws MessageEOFException past
      // the end, as a stream does; getPropertyNames reports none.
      if (m.getName().equals("reset"))
        next[0] = 0;
      else if (m.getName().equals("readObject") && next[0] == values.length)
        throw new MessageEOFException("end of stream");
      else if (m.getName().equals("readObject"))
        return values[next[0]++];
      else if (m.getName().equals("getPropertyNames"))
        return Collections.emptyEnumeration();
      // Every other call answers by return type: int calls give DeliveryMode.PERSISTENT, long 0,
      // boolean false, and anything else null, void calls included.
      Class t = m.getReturnType();
      return t == int.class ? (Object) DeliveryMode.PERSISTENT : t == long.class ? (Object) 0L
             : t == boolean.class ? (Object) false : null;
    });
  }

  /**
   * Every header and property type set on a body-less message must arrive unchanged, with JMSX
   * properties added on receive, and the received message must be read-only.
   */
  @Test
  public void headersAndPropertiesRoundTrip() throws Exception
  {
    AQjmsSession s = JmsTestSupport.queueSession();
    Queue q = JmsTestSupport.startedQueue(s, "HQ", TEXT);
    Queue reply = JmsTestSupport.startedQueue(s, "RQ", TEXT);
    Message m = s.createMessage();
    m.setJMSCorrelationID("corr-1");
    m.setJMSType("kind");
    m.setJMSReplyTo(reply);
    m.setBooleanProperty("bo", true);
    m.setByteProperty("by", (byte) -3);
    m.setShortProperty("sh", (short) 300);
    m.setIntProperty("in", 70000);
    m.setLongProperty("lo", 1L << 40);
    m.setFloatProperty("fl", 1.5f);
    m.setDoubleProperty("do", 2.25);
    m.setStringProperty("st", "text");
    m.setStringProperty("JMSXGroupID", "group");
    m.setIntProperty("JMSXGroupSeq", 2);
    // Library-specific properties: an exception queue name and a delay of 1; the delay keeps the
    // message from the immediate receiveNoWait, and receive(3000) waits it out.
    m.setStringProperty("JMS_OracleExcpQ", "SCOTT.AQ$_HQ_T_E");
    m.setIntProperty("JMS_OracleDelay", 1);
    // Non-persistent, priority 3 and a time to live of 60000 ms, so expiration is the timestamp
    // plus 60000.
    s.createSender(q).send(m, DeliveryMode.NON_PERSISTENT, 3, 60000);

    QueueReceiver r = s.createReceiver(q);
    assertNull(r.receiveNoWait());
    Message g = r.receive(3000);
    // A body-less message stays body-less even on a text queue.
    assertFalse(g instanceof TextMessage);
    // send assigns the ID to the sent object, which the received copy must match.
    assertEquals(m.getJMSMessageID(), g.getJMSMessageID());
    assertEquals("corr-1", g.getJMSCorrelationID());
    assertEquals("kind", g.getJMSType());
    assertEquals(((AQjmsDestination) reply).getCompleteName(),
                 ((AQjmsDestination) g.getJMSReplyTo()).getCompleteName());
    assertEquals(3, g.getJMSPriority());
    assertEquals(DeliveryMode.NON_PERSISTENT, g.getJMSDeliveryMode());
    assertEquals(g.getJMSTimestamp() + 60000, g.getJMSExpiration());
    assertEquals(Boolean.TRUE, g.getObjectProperty("bo"));
    assertEquals(Byte.valueOf((byte) -3), g.getObjectProperty("by"));
    assertEquals(Short.valueOf((short) 300), g.getObjectProperty("sh"));
    assertEquals(Integer.valueOf(70000), g.getObjectProperty("in"));
    assertEquals(Long.valueOf(1L << 40), g.getObjectProperty("lo"));
    assertEquals(Float.valueOf(1.5f), g.getObjectProperty("fl"));
    assertEquals(Double.valueOf(2.25), g.getObjectProperty("do"));
    assertEquals("text", g.getObjectProperty("st"));
    assertEquals("SCOTT.AQ$_HQ_T_E", g.getStringProperty("JMS_OracleExcpQ"));
    assertEquals(1, g.getIntProperty("JMS_OracleDelay"));
    assertEquals("group", g.getStringProperty("JMSXGroupID"));
    assertEquals(2, g.getIntProperty("JMSXGroupSeq"));
    assertEquals(1, g.getIntProperty("JMSXDeliveryCount"));
    assertTrue(g.getLongProperty("JMSXRecvTimestamp") >= g.getJMSTimestamp());
    assertTrue(g.propertyExists("JMSXState"));

    try
    {
      g.setStringProperty("st", "again");
      fail();
    }
    catch (MessageNotWriteableException e)
    {
    }
    try
    {
      // A Boolean property cannot be read as int.
      g.getIntProperty("bo");
      fail();
    }
    catch (MessageFormatException e)
    {
    }
    TextMessage t = s.createTextMessage("body");
    // A reply-to agent keeps its name and address through the round trip.
    t.setJMSReplyTo(new AQjmsAgent("AGENT", "SCOTT.RQ"));
    s.createSender(q).send(t);
    t = (TextMessage) r.receive(1000);
    assertEquals("AGENT", ((AQjmsAgent) t.getJMSReplyTo()).getName());
    assertEquals("SCOTT.RQ", ((AQjmsAgent) t.getJMSReplyTo()).getAddress());
    try
    {
      t.setText("again");
      fail();
    }
    catch (MessageNotWriteableException e)
    {
    }
    close(s);
  }

  /** A user object type SCOTT.POINT_T (x NUMBER, label VARCHAR2) on both Oracle mapping interfaces. */
  public static class Point implements ORAData, ORADataFactory, CustomDatum, CustomDatumFactory
  {
    /**
     * Held in the attribute order of the object type, x first and label second.
     */
    BigDecimal x;
    String label;

    Point(BigDecimal x, String label)
    {
      this.x = x;
      this.label = label;
    }

    /**
     * Builds the struct with attributes in that order; create reads them back by the same
     * positions.
     */
    public Datum toDatum(Connection c)
    {
      return new STRUCT("SCOTT.POINT_T", c, new Object[] { x, label });
    }

    /**
     * A Point made with nulls serves as the factory; each call returns a new Point built from the
     * struct's attributes.
     */
    public Point create(Datum d, int sqlType) throws SQLException
    {
      Object[] a = ((STRUCT) d).getAttributes();
      return new Point((BigDecimal) a[0], (String) a[1]);
    }
  }

  @Test
  public void adtMessagesReceivedWithFactories() throws Exception
  {
    AQjmsSession s = JmsTestSupport.queueSession();
    Queue q = JmsTestSupport.startedQueue(s, "PQ", "SCOTT.POINT_T");
    Point factory = new Point(null, null);
    // One payload goes through createORAMessage, the other as the payload of a plain AdtMessage;
    // both are read back through receivers given the same factory, in send order.
    s.createSender(q).send(s.createORAMessage(new Point(BigDecimal.ONE, "ora")));
    AdtMessage ca = s.createAdtMessage();
    // The cast passes the payload as a CustomDatum, since Point implements both mapping
    // interfaces.
    ca.setAdtPayload((CustomDatum) new Point(BigDecimal.TEN, "custom"));
    s.createSender(q).send(ca);

    Point p = (Point) ((AdtMessage) s.createReceiver(q, factory).receiveNoWait()).getAdtPayload();
    assertEquals(BigDecimal.ONE, p.x);
    assertEquals("ora", p.label);
    p = (Point) ((AdtMessage) s.createReceiver(q, factory).receiveNoWait()).getAdtPayload();
    assertEquals(BigDecimal.TEN, p.x);
    assertEquals("custom", p.label);
    close(s);
  }

  /**
   * Unbounded, 500 ms and no-wait receives each take the next message in order; on an empty queue,
   * receive(100) returns null no sooner than 100 ms.
   */
  @Test
  public void receiveBlockingTimedAndNoWait() throws Exception
  {
    AQjmsSession s = JmsTestSupport.queueSession();
    Queue q = JmsTestSupport.startedQueue(s, "WQ", TEXT);
    QueueSender sender = s.createSender(q);
    for (String t : new String[] { "a", "b", "c" })
      sender.send(s.createTextMessage(t));
    QueueReceiver r = s.createReceiver(q);
    assertEquals("a", ((TextMessage) r.receive()).getText());
    assertEquals("b", ((TextMessage) r.receive(500)).getText());
    assertEquals("c", ((TextMessage) r.receiveNoWait()).getText());
    assertNull(r.receiveNoWait());
    long start = System.currentTimeMillis();
    assertNull(r.receive(100));
    assertTrue(System.currentTimeMillis() - start >= 100);
    close(s);
  }

  /**
   * Drains the receiver with receiveNoWait and joins the text bodies in arrival order, giving an
   * empty string when nothing matches.
   */
  static String received(QueueReceiver r) throws JMSException
  {
    StringBuilder b = new StringBuilder();
    for (Message m; (m = r.receiveNoWait()) != null;)
      b.append(((TextMessage) m).getText());
    return b.toString();
  }

  @Test
  public void receiveWithSelectors() throws Exception
  {
    AQjmsSession s = JmsTestSupport.queueSession();
    Queue q = JmsTestSupport.startedQueue(s, "SELQ", TEXT);
    QueueSender sender = s.createSender(q);
    String[] names = { "a", "b", "c", "d", "e" };
    String idOfC = null;
    // Message i has body a to e, correlation ID corr- plus that body, n = i, color red for even i
    // and blue for odd, and priority i.
    for (int i = 0; i < names.length; i++)
    {
      TextMessage m = s.createTextMessage(names[i]);
      m.setJMSCorrelationID("corr-" + names[i]);
      m.setIntProperty("n", i);
      m.setStringProperty("color", i % 2 == 0 ? "red" : "blue");
      sender.send(m, DeliveryMode.PERSISTENT, i, 0);
      if (i == 2)
        idOfC = m.getJMSMessageID();
    }
    // Each receive consumes what it matched, so once c, a and e are taken, only b and d remain for
    // the last two selectors.
    assertEquals("c", received(s.createReceiver(q, "JMSMessageID = '" + idOfC + "'")));
    assertEquals("a", received(s.createReceiver(q, "JMSCorrelationID = 'corr-a'")));
    assertEquals("e", received(s.createReceiver(q, "JMSPriority = 4")));
    // AND binds tighter than OR: n = 1 OR (false AND n > 0) picks only b.
    assertEquals("b", received(s.createReceiver(q, "n = 1 OR color = 'green' AND n > 0")));
    // The underscore stands for exactly one character, and d is the remaining blue message.
    assertEquals("d", received(s.createReceiver(q, "JMSCorrelationID LIKE 'corr-_' AND color IN ('blue', 'x')")));
    try
    {
      // A malformed selector is refused when the receiver is created.
      s.createReceiver(q, "n = AND 2");
      fail();
    }
    catch (InvalidSelectorException e)
    {
    }
    close(s);
  }

  @Test
  public void aqReceiveOptions() throws Exception
  {
    String sid = JmsTestSupport.newDatabase();
    AQjmsSession s = (AQjmsSession) JmsTestSupport.queueConnection(sid).createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue q = JmsTestSupport.startedQueue(s, "OPQ", TEXT);
    QueueSender sender = s.createSender(q);
    for (String t : new String[] { "a", "b", "c", "d" })
      sender.send(s.createTextMessage(t));
    AQjmsConsumer r = (AQjmsConsumer) s.createReceiver(q);
    r.setNavigationMode(1);
    assertEquals("a", ((TextMessage) r.receiveNoWait()).getText());
    try
    {
      r.setNavigationMode(7);
      fail();
    }
    catch (JMSException e)
    {
    }
    // With a already taken, receiveNoData removes b without returning it, so the signature
    // receives get c and d.
    r.receiveNoData();
    assertEquals("c", ((TextMessage) r.receive(new AQjmsSignature())).getText());
    assertEquals("d", ((TextMessage) r.receiveSignature()).getText());
    assertNull(r.receiveNoWait());

    sender.send(s.createTextMessage("e"));
    AQjmsConsumer t = (AQjmsConsumer) s.createReceiver(q);
    // An unknown transformation makes the receive fail with error code 120 and leaves e in the
    // queue for a plain receiver.
    t.setTransformation("SCOTT.NO_SUCH_TRANSFORMATION");
    try
    {
      t.receiveNoWait();
      fail();
    }
    catch (JMSException e)
    {
      assertEquals("120", e.getErrorCode());
    }
    assertEquals("e", received(s.createReceiver(q)));
    sender.send(s.createTextMessage("f"));
    // f is removed by receiveNoData, so a new session on the same database finds the queue empty.
    r.receiveNoData();
    close(s);
    s = (AQjmsSession) JmsTestSupport.queueConnection(sid).createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    assertEquals("", received(s.createReceiver(q)));
    close(s);
  }

  static String browsed(QueueBrowser b) throws JMSException
  {
    StringBuilder sb = new StringBuilder();
    // Enumerates what the browser sees without removing it.
    for (Enumeration e = b.getEnumeration(); e.hasMoreElements();)
      sb.append(((TextMessage) e.nextElement()).getText());
    return sb.toString();
  }

  @Test
  public void queueBrowserPlainSelectedAndLockedPurge() throws Exception
  {
    AQjmsSession s = JmsTestSupport.queueSession();
    Queue q = JmsTestSupport.startedQueue(s, "BRQ", TEXT);
    QueueSender sender = s.createSender(q);
    for (String t : new String[] { "a", "b", "c" })
    {
      TextMessage m = s.createTextMessage(t);
      m.setStringProperty("k", t);
      sender.send(m);
    }
    assertEquals("abc", browsed(s.createBrowser(q)));
    // Browsing left all three messages in place, so the selector alone drops b.
    assertEquals("ac", browsed(s.createBrowser(q, "k <> 'b'")));
    // A browser created with true as its third argument sees a and b; purgeSeen then removes what
    // it browsed, so the receiver finds only c.
    AQjmsQueueBrowser locked = (AQjmsQueueBrowser) s.createBrowser(q, "k IN ('a', 'b')", true);
    assertEquals("ab", browsed(locked));
    locked.purgeSeen();
    assertEquals("c", received(s.createReceiver(q)));
    close(s);
  }
}
