/*
 * Tests the trace controls of AQjmsOracleDebug, the j2eeCompliant mode and the AQjmsDeqSel
 * selector tool. Because these settings come from system properties read when classes initialize,
 * freshLibrary loads a separate copy of the library with the property set, and tests reach that
 * copy by reflection. deqSel runs the tool's main on a temporary file, captures what it prints and
 * restores the shared debug state afterwards.
 */
package oracle.jms;

import static oracle.jms.JmsTestSupport.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.DriverManager;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.Test;

public class DiagnosticsTest
{
  static final String TEXT = "SYS.AQ$_JMS_TEXT_MESSAGE";

  /**
   * A fresh copy of the oracle.jms and oracle.AQ classes, initialized while the system property is set; the JMS API
   * and the stand-in database stay shared with the tests.
   */
  static ClassLoader freshLibrary(String property, String value, String initialize) throws Exception
  {
    URL classes = AQjmsSession.class.getProtectionDomain().getCodeSource().getLocation();
    // Classes in oracle.jms and oracle.AQ are defined again by this loader, with their own static
    // state; every other name goes to the test's loader, so javax.jms types stay shared and casts
    // across the two copies work.
    ClassLoader fresh = new URLClassLoader(new URL[] { classes }, DiagnosticsTest.class.getClassLoader())
    {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
      {
        if (!name.startsWith("oracle.jms.") && !name.startsWith("oracle.AQ."))
          return super.loadClass(name, resolve);
        // Returns a class this loader already defined instead of defining it twice, which would
        // throw LinkageError.
        synchronized (getClassLoadingLock(name))
        {
          Class<?> c = findLoadedClass(name);
          return c != null ? c : findClass(name);
        }
      }
    };
    // The property is set only while the named class is forced to initialize, and is cleared even
    // if that fails, so later loads and other tests do not see it.
    System.setProperty(property, value);
    try
    {
      Class.forName(initialize, true, fresh);
    }
    finally
    {
      System.clearProperty(property);
    }
    return fresh;
  }

  @Test
  public void traceLevelsFilterWhatReachesTheLogStreamAndThePropertySetsTheLevel() throws Exception
  {
    // Saved because the log stream and level are static and shared with other tests; the finally
    // block restores them.
    OutputStream out = AQjmsOracleDebug.getLogStream();
    int level = AQjmsOracleDebug.getTraceLevel();
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    try
    {
      AQjmsOracleDebug.setLogStream(log);
      AQjmsOracleDebug.setTraceLevel(9);
      // Levels above 5 are capped at 5; further down, a level below 0 is raised to 0.
      assertEquals(5, AQjmsOracleDebug.getTraceLevel());
      String sid = newDatabase();
      QueueConnectionFactory qcf = (QueueConnectionFactory) lookupFactory(sid, false);
      qcf.createQueueConnection(USER, PASSWORD).close();
      assertTrue(log.toString().contains("AQjmsConnectionFactory.getObjectInstance:  entry"));
      // At level 3 the factory lookup's entry trace no longer appears, but the refused logon's
      // exception still does.
      AQjmsOracleDebug.setTraceLevel(3);
      log.reset();
      lookupFactory(sid, true);
      try
      {
        qcf.createQueueConnection(USER, "lion");
        fail("logon not refused");
      }
      catch (JMSException e)
      {
        assertTrue(log.toString().contains("AQjmsConnection constructor: Exception: java.sql.SQLException: ORA-01017"));
        assertFalse(log.toString().contains("getObjectInstance"));
      }
      AQjmsOracleDebug.setTraceLevel(-1);
      assertEquals(0, AQjmsOracleDebug.getTraceLevel());
    }
    finally
    {
      AQjmsOracleDebug.setTraceLevel(level);
      AQjmsOracleDebug.setLogStream(out);
    }
    ClassLoader traced = freshLibrary("oracle.jms.traceLevel", "4", "oracle.jms.AQjmsOracleDebug");
    // The fresh copy's class is a different Class object, so its level is read reflectively; 4
    // shows the property took effect at initialization.
    assertEquals(4, traced.loadClass("oracle.jms.AQjmsOracleDebug").getMethod("getTraceLevel").invoke(null));
  }

  @Test
  public void j2eeCompliantModeMapsPrioritiesAndGuardsActiveDurableSubscriberNames() throws Exception
  {
    String sid = newDatabase();
    QueueConnection plain = queueConnection(sid);
    AQjmsSession ps = (AQjmsSession) plain.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue q = startedQueue(ps, "J2EEQ", TEXT);
    startedTopic(ps, "J2EET", TEXT);

    ClassLoader j2ee = freshLibrary("oracle.jms.j2eeCompliant", "true", "oracle.jms.AQjmsConstants");
    // The compliant copy's static createQueueConnection takes a JDBC connection; the queue and
    // topic the plain library created are then found by name.
    QueueConnection jc = (QueueConnection) j2ee.loadClass("oracle.jms.AQjmsQueueConnectionFactory")
      .getMethod("createQueueConnection", java.sql.Connection.class)
      .invoke(null, DriverManager.getConnection(url(sid), USER, PASSWORD));
    jc.start();
    QueueSession js = jc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue jq = js.createQueue("J2EEQ");
    QueueSender sender = js.createSender(jq);
    assertEquals(4, sender.getPriority());
    sender.send(js.createTextMessage("high"), DeliveryMode.PERSISTENT, 8, 0);
    // Priority 8 sent in compliant mode is read as 1 by the plain library, while priority 2 comes
    // back as 2 through the compliant receiver.
    assertEquals(1, ps.createReceiver(q).receive(1000).getJMSPriority());
    sender.send(js.createTextMessage("low"), DeliveryMode.PERSISTENT, 2, 0);
    Message low = js.createReceiver(jq, "JMSPriority = 2").receive(1000);
    assertEquals(2, low.getJMSPriority());
    js.close();

    TopicSession ts = ((TopicConnection) jc).createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    Topic jt = ts.createTopic("J2EET");
    TopicSubscriber active = ts.createDurableSubscriber(jt, "DURABLE");
    try
    {
      // While DURABLE is active, a subscriber named durable is refused with 230, and so is
      // unsubscribing DURABLE; after close, both calls succeed.
      ts.createDurableSubscriber(jt, "durable");
      fail("second active subscriber accepted");
    }
    catch (JMSException e)
    {
      assertEquals("230", e.getErrorCode());
    }
    try
    {
      ts.unsubscribe("DURABLE");
      fail("active subscriber unsubscribed");
    }
    catch (JMSException e)
    {
      assertEquals("230", e.getErrorCode());
    }
    active.close();
    ts.createDurableSubscriber(jt, "DURABLE", "JMSPriority > 3", false).close();
    ts.unsubscribe("DURABLE");
    jc.close();
    plain.close();
  }

  /**
   * Writes the selector as ASCII to a temporary file, runs AQjmsDeqSel.main on it with System.out
   * redirected and trace sent to a throwaway buffer, and returns what was printed; a
   * ParseException from main reaches the caller only after the finally block has restored output
   * and debug state and deleted the file.
   */
  static String deqSel(String selector) throws Exception
  {
    File file = File.createTempFile("selector", ".txt");
    Files.write(file.toPath(), selector.getBytes("US-ASCII"));
    PrintStream out = System.out;
    OutputStream log = AQjmsOracleDebug.getLogStream();
    int level = AQjmsOracleDebug.getTraceLevel();
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    try
    {
      AQjmsOracleDebug.setLogStream(new ByteArrayOutputStream());
      System.setOut(new PrintStream(printed, true));
      AQjmsDeqSel.main(new String[] { file.getPath() });
      return printed.toString();
    }
    finally
    {
      System.setOut(out);
      AQjmsOracleDebug.setDebug(false);
      AQjmsOracleDebug.setTraceLevel(level);
      AQjmsOracleDebug.setLogStream(log);
      file.delete();
    }
  }

  @Test
  public void deqSelPrintsTheCorrelationOrMessageIdItFoundAndRejectsBadSelectors() throws Exception
  {
    // On success the tool prints a success line, then the header field and the value it found.
    assertTrue(deqSel("JMSCorrelationID = 'order-7';").endsWith("Parse Successful\nExpression: JMSCorrelationID order-7\n"));
    String id = "0123456789ABCDEF0123456789abcdef";
    // The message ID is printed without its ID: prefix and with its hex digits upper-cased.
    assertTrue(deqSel("JMSMessageID = 'ID:" + id + "'").endsWith("Expression: JMSMessageID " + id.toUpperCase() + "\n"));
    // Each pair holds a selector and the expected start of its ParseException message; the
    // correlation selector fails only because it lacks the closing semicolon.
    String[][] bad = { { "JMSPriority = 3", "Encountered \"JMSPriority\"" },
                       { "JMSCorrelationID = 'order-7'", "Encountered \"<EOF>\"" },
                       { "JMSMessageID = '0123'", "Invalid JMSMessageID in selector" } };
    for (String[] b : bad)
    {
      try
      {
        deqSel(b[0]);
        fail("parsed " + b[0]);
      }
      catch (ParseException e)
      {
        assertTrue(e.getMessage(), e.getMessage().startsWith(b[1]));
      }
    }
  }
}
