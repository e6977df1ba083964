/*
 * Checks the library's message rules: which getter can read a property set with each type, the
 * access modes and conversions of bytes and stream message bodies, and how selectors treat
 * arithmetic, LIKE, BETWEEN, booleans, headers and missing values. reads and matches condense many
 * outcomes into one short string, so each assertEquals checks a whole row.
 */
package oracle.jms;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.junit.Test;

public class MessageRulesTest
{
  /**
   * The order fixes the character positions in reads' result, Boolean first and String last.
   */
  static final String[] TYPES = { "Boolean", "Byte", "Short", "Int", "Long", "Float", "Double", "String" };

  /** What reading a property through each getter of TYPES gives: y a value, F MessageFormatException, N NumberFormatException. */
  static String reads(Message m, String name) throws Exception
  {
    StringBuilder b = new StringBuilder();
    for (String t : TYPES)
    {
      try
      {
        // Reflection wraps a getter's exception in InvocationTargetException, so the cause is
        // classified; any other cause shows as '?'.
        Message.class.getMethod("get" + t + "Property", String.class).invoke(m, name);
        b.append('y');
      }
      catch (InvocationTargetException e)
      {
        b.append(e.getCause() instanceof MessageFormatException ? 'F'
                 : e.getCause() instanceof NumberFormatException ? 'N' : '?');
      }
    }
    return b.toString();
  }

  @Test
  public void propertyConversionTable() throws Exception
  {
    AQjmsSession s = JmsTestSupport.queueSession();
    Message m = s.createTextMessage();
    m.setBooleanProperty("bo", true);
    m.setByteProperty("by", (byte) 1);
    m.setShortProperty("sh", (short) 1);
    m.setIntProperty("in", 1);
    m.setLongProperty("lo", 1);
    m.setFloatProperty("fl", 1);
    m.setDoubleProperty("do", 1);
    m.setStringProperty("num", "1");
    m.setStringProperty("word", "one");
    assertEquals("yFFFFFFy", reads(m, "bo"));
    // A byte is readable as Byte, Short, Int, Long and String, and refused as Boolean, Float and
    // Double.
    assertEquals("FyyyyFFy", reads(m, "by"));
    assertEquals("FFyyyFFy", reads(m, "sh"));
    assertEquals("FFFyyFFy", reads(m, "in"));
    assertEquals("FFFFyFFy", reads(m, "lo"));
    assertEquals("FFFFFyyy", reads(m, "fl"));
    assertEquals("FFFFFFyy", reads(m, "do"));
    assertEquals("yyyyyyyy", reads(m, "num"));
    // "one" reads as Boolean and as String, but the numeric getters fail parsing it with
    // NumberFormatException.
    assertEquals("yNNNNNNy", reads(m, "word"));
    assertEquals(1.0, m.getDoubleProperty("fl"), 0);
    assertEquals("true", m.getStringProperty("bo"));
    // A missing property reads as false or as null, while numeric getters throw
    // NumberFormatException.
    assertFalse(m.getBooleanProperty("missing"));
    assertNull(m.getStringProperty("missing"));
    assertThrows(NumberFormatException.class, () -> m.getIntProperty("missing"));
    assertThrows(MessageFormatException.class, () -> m.setObjectProperty("o", new StringBuffer()));
    s.getJmsConnection().close();
  }

  @Test
  public void bytesMessageBodyRules() throws Exception
  {
    AQjmsSession s = JmsTestSupport.queueSession();
    BytesMessage m = s.createBytesMessage();
    m.writeUTF("h\u00e9");
    m.writeShort((short) -2);
    m.writeObject(Integer.valueOf(7));
    m.writeBytes(new byte[] { 1, 2, 3 }, 1, 2);
    assertThrows(MessageNotReadableException.class, () -> m.readByte());
    assertThrows(MessageFormatException.class, () -> m.writeObject(new StringBuffer()));
    m.reset();
    assertThrows(MessageNotWriteableException.class, () -> m.writeInt(1));
    assertEquals("h\u00e9", m.readUTF());
    // The short -2 comes back unsigned as 65536 - 2 = 65534; writeObject stored 7 as a four-byte
    // int.
    assertEquals(65534, m.readUnsignedShort());
    assertEquals(7, m.readInt());
    byte[] buf = new byte[5];
    // Only 2 bytes remain (2 and 3), so 2 of the 5 slots are filled with buf[1] being 3; the next
    // call returns -1 at the end of the body.
    assertEquals(2, m.readBytes(buf));
    assertEquals(3, buf[1]);
    assertEquals(-1, m.readBytes(buf));
    assertThrows(MessageEOFException.class, () -> m.readByte());
    m.clearBody();
    m.writeByte((byte) 5);
    m.reset();
    assertEquals(1, m.getBodyLength());
    assertEquals(5, m.readByte());
    s.getJmsConnection().close();
  }

  @Test
  public void streamMessageBodyRules() throws Exception
  {
    AQjmsSession s = JmsTestSupport.queueSession();
    StreamMessage m = s.createStreamMessage();
    m.writeString("12");
    m.writeBoolean(true);
    m.writeShort((short) 5);
    m.writeFloat(1.5f);
    m.writeBytes(new byte[] { 1, 2, 3 });
    m.writeObject(null);
    m.writeChar('c');
    assertThrows(MessageNotReadableException.class, () -> m.readString());
    m.reset();
    assertThrows(MessageNotWriteableException.class, () -> m.writeInt(1));
    // The string "12" converts to int but the boolean after it does not, and the failed read
    // leaves the position unchanged, so readString still gets "true".
    assertEquals(12, m.readInt());
    assertThrows(MessageFormatException.class, () -> m.readInt());
    assertEquals("true", m.readString());
    // A short widens to long; a float cannot be read as long but is read as a double.
    assertEquals(5L, m.readLong());
    assertThrows(MessageFormatException.class, () -> m.readLong());
    assertEquals(1.5, m.readDouble(), 0);
    byte[] two = new byte[2];
    // Three bytes read into a 2-byte array: first 2, then readObject in the middle of the byte
    // field is refused, then the last 1.
    assertEquals(2, m.readBytes(two));
    assertThrows(MessageFormatException.class, () -> m.readObject());
    assertEquals(1, m.readBytes(two));
    assertEquals(3, two[0]);
    // The null value cannot be read as a char but reads as a null String.
    assertThrows(NullPointerException.class, () -> m.readChar());
    assertNull(m.readString());
    assertEquals('c', m.readChar());
    assertThrows(MessageEOFException.class, () -> m.readObject());
    s.getJmsConnection().close();
  }

  /**
   * Counter giving each matches call its own queue, RQ1, RQ2 and so on.
   */
  static int queues;

  /** The bodies of the messages a receiver with the selector takes from a fresh queue holding a, b, c and d. */
  static String matches(AQjmsSession s, String selector) throws Exception
  {
    Queue q = JmsTestSupport.startedQueue(s, "RQ" + (++queues), "SYS.AQ$_JMS_TEXT_MESSAGE");
    QueueSender sender = s.createSender(q);
    // Message a has n 1, flag true, name a_x and JMSType t; b has n 2, flag false, name abx and is
    // non-persistent; c has only n 3; d has none of these.
    for (int i = 1; i <= 4; i++)
    {
      TextMessage m = s.createTextMessage("abcd".substring(i - 1, i));
      if (i < 4)
        m.setIntProperty("n", i);
      if (i < 3)
      {
        m.setBooleanProperty("flag", i == 1);
        m.setStringProperty("name", i == 1 ? "a_x" : "abx");
      }
      m.setJMSType(i == 1 ? "t" : null);
      sender.send(m, i == 2 ? DeliveryMode.NON_PERSISTENT : DeliveryMode.PERSISTENT, 4, 0);
    }
    QueueReceiver r = s.createReceiver(q, selector);
    StringBuilder b = new StringBuilder();
    for (Message m; (m = r.receiveNoWait()) != null;)
      b.append(((TextMessage) m).getText());
    return b.toString();
  }

  @Test
  public void selectorRuleBranches() throws Exception
  {
    AQjmsSession s = JmsTestSupport.queueSession();
    // d has no n, so n = 2 is unknown, and NOT of unknown stays unknown; d is left out.
    assertEquals("ac", matches(s, "NOT n = 2"));
    assertEquals("cd", matches(s, "name IS NULL"));
    assertEquals("ab", matches(s, "name IS NOT NULL"));
    assertEquals("bc", matches(s, "n * 2 + 1 > 4"));
    assertEquals("c", matches(s, "-n < -2"));
    assertEquals("bc", matches(s, "n BETWEEN 2 AND 3"));
    assertEquals("a", matches(s, "n NOT BETWEEN 2 AND 3"));
    // b gives 2 / 2 = 1, while c's 3 / 2 does not equal 1, so the division does not truncate.
    assertEquals("b", matches(s, "n / 2 = 1"));
    assertEquals("a", matches(s, "name LIKE 'a\\_%' ESCAPE '\\'"));
    assertEquals("b", matches(s, "name NOT LIKE 'a!_%' ESCAPE '!'"));
    assertEquals("c", matches(s, "missing > 5 OR n = 3"));
    assertEquals("", matches(s, "NOT (missing > 5)"));
    // a: unknown AND false is false, and NOT makes it true; b: unknown AND true stays unknown; c
    // goes as a does; d stays unknown.
    assertEquals("ac", matches(s, "NOT (missing = 1 AND n = 2)"));
    assertEquals("a", matches(s, "flag"));
    assertEquals("b", matches(s, "flag = FALSE"));
    assertEquals("b", matches(s, "NOT flag"));
    assertEquals("cd", matches(s, "flag IS NULL"));
    assertEquals("a", matches(s, "JMSType = 't'"));
    assertEquals("b", matches(s, "JMSDeliveryMode = 'NON_PERSISTENT'"));
    assertEquals("abcd", matches(s, "JMSTimestamp > 1500000000000 AND JMSXDeliveryCount = 1"));
    s.getJmsConnection().close();
  }
}
