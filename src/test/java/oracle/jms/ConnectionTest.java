/*
 * Checks how AQjms connections are made and managed. They come from connection factories stored in
 * a test LDAP directory, from the caller's own JDBC connection or OCI pool, and from OCI pools the
 * factories build. It also covers stop, start and close, client ids, session limits,
 * exception-listener pings, and directory lookup of destinations and agents. The static helpers
 * write entries in LDIF form through ldap(), read them back through a JNDI DirContext, and compare
 * refusal codes. directoryConnections counts the directory server's reader threads so tests can
 * show that lookups leave no directory connections open.
 */
package oracle.jms;

import static oracle.jms.JmsTestSupport.*;
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.junit.Test;

import oracle.jdbc.pool.OracleOCIConnectionPool;

public class ConnectionTest
{
  static final String TEXT = "SYS.AQ$_JMS_TEXT_MESSAGE";
  static final int AUTO = Session.AUTO_ACKNOWLEDGE;

  /**
   * The array is three longer than attrs to hold the dn, objectClass and cn lines ahead of the
   * extra attributes. For example, two attrs give a five-line entry.
   */
  static void add(String cn, String... attrs) throws Exception
  {
    String[] ldif = new String[attrs.length + 3];
    ldif[0] = "dn: cn=" + cn + ",dc=example,dc=com";
    ldif[1] = "objectClass: javaNamingReference";
    ldif[2] = "cn: " + cn;
    System.arraycopy(attrs, 0, ldif, 3, attrs.length);
    ldap().add(ldif);
  }

  /**
   * The returned object is whatever the entry's javaFactory builds. The context is closed in
   * finally even if lookup throws.
   */
  static Object lookup(String cn) throws Exception
  {
    DirContext ctx = context();
    try
    {
      return ctx.lookup("cn=" + cn);
    }
    finally
    {
      ctx.close();
    }
  }

  /**
   * topic picks the class name, for example oracle.jms.AQjmsTopicConnectionFactory when topic is
   * true. Both kinds share one factory class, and each generic string becomes its own
   * orclDBAQGeneric attribute.
   */
  static Object factory(String cn, boolean topic, String... generic) throws Exception
  {
    String[] attrs = new String[generic.length + 2];
    attrs[0] = "javaClassName: oracle.jms.AQjms" + (topic ? "Topic" : "Queue") + "ConnectionFactory";
    attrs[1] = "javaFactory: oracle.jms.AQjmsConnectionFactory";
    for (int i = 0; i < generic.length; i++)
      attrs[i + 2] = "orclDBAQGeneric: " + generic[i];
    add(cn, attrs);
    return lookup(cn);
  }

  /**
   * Builds an oci8 JDBC URL whose connect descriptor names the given SID, for the OCI pool tests.
   */
  static String oci(String sid)
  {
    return "jdbc:oracle:oci8:@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(PORT=1521)(HOST=localhost))(CONNECT_DATA=(SID="
      + sid + ")))";
  }

  /**
   * A call that returns normally fails the test. fail throws an AssertionError, not a
   * JMSException, so the catch does not swallow it.
   */
  static void assertRefused(String code, Callable<?> call) throws Exception
  {
    try
    {
      call.call();
      fail("not refused");
    }
    catch (JMSException e)
    {
      // AQjmsIllegalStateException keeps its code in the int field err_code, so it is turned into
      // a string before it is compared with the expected code.
      assertEquals(code, e instanceof AQjmsIllegalStateException ? "" + ((AQjmsIllegalStateException) e).err_code
                                                                  : e.getErrorCode());
    }
  }

  static java.sql.Connection jdbc(String sid) throws Exception
  {
    Class.forName("oracle.jdbc.driver.OracleDriver");
    return DriverManager.getConnection(url(sid), USER, PASSWORD);
  }

  @Test
  public void directoryFactoriesOfBothFormsOpenQueueAndTopicConnections() throws Exception
  {
    String sid = newDatabase();
    // Generic attributes that carry the URL, user and password, so these factories can connect
    // without credentials.
    String[] url = { "jdbc_connect_string=" + url(sid), "username=scott", "password=tiger" };
    int open = directoryConnections();
    QueueConnectionFactory qcf = (QueueConnectionFactory) lookupFactory(sid, false);
    TopicConnectionFactory tcf = (TopicConnectionFactory) lookupFactory(sid, true);
    assertDirectoryConnectionsAtMost(open);
    QueueConnectionFactory uqcf = (QueueConnectionFactory) factory("uqcf-" + sid, false, url);
    TopicConnectionFactory utcf = (TopicConnectionFactory) factory("utcf-" + sid, true, url);
    // There are six connections: every factory used with explicit credentials, and the
    // URL-configured ones also without. Each must reach the same URL and report SCOTT as client
    // id.
    javax.jms.Connection[] all = { qcf.createQueueConnection(USER, PASSWORD), tcf.createTopicConnection(USER, PASSWORD),
                                   uqcf.createQueueConnection(), utcf.createTopicConnection(),
                                   uqcf.createQueueConnection(USER, PASSWORD), utcf.createTopicConnection(USER, PASSWORD) };
    for (javax.jms.Connection c : all)
    {
      assertEquals(url(sid), ((AQjmsConnection) c).getDBConnection().getMetaData().getURL());
      assertEquals("SCOTT", c.getClientID());
      c.close();
    }
  }

  @Test
  public void logonsRefusedForWrongPasswordOrNoUserAndUnknownDriverRefusedAtLookup() throws Exception
  {
    String sid = newDatabase();
    QueueConnectionFactory qcf = (QueueConnectionFactory) lookupFactory(sid, false);
    qcf.createQueueConnection(USER, PASSWORD).close();
    TopicConnectionFactory bad = (TopicConnectionFactory) factory("badpw-" + sid, true, "jdbc_connect_string=" + url(sid),
                                                                  "username=scott", "password=lion");
    QueueConnectionFactory bare = (QueueConnectionFactory) factory("bare-" + sid, false, "jdbc_connect_string=" + url(sid));
    // Four refusals are checked: a wrong password, no credentials on a factory that stores none, a
    // wrong stored password, and a wrong password on a URL-only factory. Each must raise a
    // JMSSecurityException with the text of error 232.
    Callable<?>[] refused = { () -> qcf.createQueueConnection(USER, "lion"), () -> qcf.createQueueConnection(),
                              () -> bad.createTopicConnection(), () -> bare.createQueueConnection(USER, "lion") };
    for (Callable<?> c : refused)
    {
      try
      {
        c.call();
        fail("logon not refused");
      }
      catch (JMSSecurityException e)
      {
        assertEquals(AQjmsError.getMessage(232), e.getMessage());
      }
    }
    try
    {
      // A driver=odbc entry is refused already at lookup, as a NamingException whose root cause is
      // a JMSException with code 135.
      factory("odbc-" + sid, false, "host=localhost", "port=1521", "sid=" + sid, "driver=odbc");
      fail("driver not refused");
    }
    catch (NamingException e)
    {
      assertEquals("135", ((JMSException) e.getRootCause()).getErrorCode());
    }
  }

  @Test
  public void connectionsOnTheCallersJdbcConnectionShareItsTransactionAndLeaveItOpen() throws Exception
  {
    String sid = newDatabase();
    java.sql.Connection jdbc = jdbc(sid);
    QueueConnection qc = AQjmsQueueConnectionFactory.createQueueConnection(jdbc);
    AQjmsSession s = (AQjmsSession) qc.createQueueSession(true, AUTO);
    // The sender's session is transacted, yet jdbc.commit() makes the send durable: after jdbc is
    // closed, a separate connection still receives "mine".
    s.createSender(startedQueue(s, "CALLERQ", TEXT)).send(s.createTextMessage("mine"));
    jdbc.commit();
    // Closing a connection built on the caller's JDBC connection leaves that JDBC connection open.
    qc.close();
    assertFalse(jdbc.isClosed());
    TopicConnection tc = AQjmsTopicConnectionFactory.createTopicConnection(jdbc);
    assertSame(jdbc, ((AQjmsSession) tc.createTopicSession(false, AUTO)).getDBConnection());
    tc.close();
    jdbc.close();
    QueueConnection other = queueConnection(sid);
    AQjmsSession os = (AQjmsSession) other.createQueueSession(false, AUTO);
    assertEquals("mine", ((TextMessage) os.createReceiver(os.getQueue(USER, "CALLERQ")).receive(1000)).getText());
    other.close();
  }

  @Test
  public void missingOrForeignConnectionsAndPoolsRefused() throws Exception
  {
    // A dynamic proxy that implements only java.sql.Connection, with every method returning null,
    // is refused with 112. A null connection or null pool is refused with 111.
    java.sql.Connection foreign = (java.sql.Connection) Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class<?>[] { java.sql.Connection.class }, (p, m, a) -> null);
    assertRefused("111", () -> AQjmsQueueConnectionFactory.createQueueConnection((java.sql.Connection) null));
    assertRefused("112", () -> AQjmsTopicConnectionFactory.createTopicConnection(foreign));
    assertRefused("111", () -> AQjmsQueueConnectionFactory.createQueueConnection((OracleOCIConnectionPool) null));
  }

  @Test
  public void callersOciPoolCarriesSeveralSessionsAndStaysOpen() throws Exception
  {
    String sid = newDatabase();
    OracleOCIConnectionPool pool = new OracleOCIConnectionPool(USER, PASSWORD, oci(sid), null);
    QueueConnection qc = AQjmsQueueConnectionFactory.createQueueConnection(pool);
    // The connection is started so that b's receive can deliver. The two sessions draw different
    // database connections from the caller's pool, and a message sent by a reaches b.
    qc.start();
    AQjmsSession a = (AQjmsSession) qc.createQueueSession(false, AUTO);
    AQjmsSession b = (AQjmsSession) qc.createQueueSession(false, AUTO);
    assertNotSame(a.getDBConnection(), b.getDBConnection());
    a.createSender(startedQueue(a, "POOLQ", TEXT)).send(a.createTextMessage("pooled"));
    assertEquals("pooled", ((TextMessage) b.createReceiver(b.getQueue(USER, "POOLQ")).receive(1000)).getText());
    qc.close();
    TopicConnection tc = AQjmsTopicConnectionFactory.createTopicConnection(pool);
    tc.createTopicSession(false, AUTO);
    tc.createTopicSession(true, AUTO);
    tc.close();
    // Getting a connection from the pool after qc and tc are closed shows that closing leaves the
    // caller's pool open.
    pool.getConnection().close();
    pool.close();
  }

  @Test
  public void factoryMadeOciPoolsCarrySeveralSessionsAndCloseWithTheConnection() throws Exception
  {
    String sid = newDatabase();
    // One factory is described by host, port, sid and driver=oci8, the other by an oci8 URL with
    // stored credentials. Both must build their own pool.
    TopicConnection byDriver = ((TopicConnectionFactory) factory("ocitcf-" + sid, true, "host=localhost", "port=1521",
                                                                 "sid=" + sid, "driver=oci8")).createTopicConnection(USER, PASSWORD);
    QueueConnection byUrl = ((QueueConnectionFactory) factory("ociqcf-" + sid, false, "jdbc_connect_string=" + oci(sid),
                                                              "username=scott", "password=tiger")).createQueueConnection();
    for (javax.jms.Connection c : new javax.jms.Connection[] { byDriver, byUrl })
    {
      OracleOCIConnectionPool made = ((AQjmsConnection) c).getOCIConnectionPool();
      c.createSession(false, AUTO);
      c.createSession(true, AUTO);
      c.close();
      try
      {
        // The pool made by the factory closes with the connection, so getConnection fails with
        // 17008.
        made.getConnection();
        fail("pool left open");
      }
      catch (SQLException e)
      {
        assertEquals(17008, e.getErrorCode());
      }
    }
  }

  @Test
  public void stopHoldsDeliveryStartResumesItAndCloseEndsTheConnection() throws Exception
  {
    QueueConnection c = queueConnection(newDatabase());
    AQjmsSession s = (AQjmsSession) c.createQueueSession(false, AUTO);
    Queue q = startedQueue(s, "MGMTQ", TEXT);
    s.createSender(q).send(s.createTextMessage("held"));
    QueueReceiver r = s.createReceiver(q);
    // While stopped, receiveNoWait returns null even though a message is waiting. After start the
    // same receiver gets it.
    c.stop();
    assertNull(r.receiveNoWait());
    c.start();
    assertEquals("held", ((TextMessage) r.receive(1000)).getText());
    assertEquals("SCOTT", c.getClientID());
    assertEquals("Oracle", c.getMetaData().getJMSProviderName());
    assertTrue(Collections.list(c.getMetaData().getJMSXPropertyNames()).contains("JMSXDeliveryCount"));
    c.close();
    // After close, every call is refused with 114.
    assertRefused("114", () -> c.getClientID());
    assertRefused("114", () -> c.getMetaData());
    assertRefused("114", () -> c.createQueueSession(false, AUTO));
  }

  @Test
  public void secondSessionWithoutPoolAndSetClientIdRefused() throws Exception
  {
    QueueConnection c = queueConnection(newDatabase());
    Session first = c.createQueueSession(false, AUTO);
    // Without a pool, a second open session of either kind is refused with 106. The cast works
    // because the queue connection is also a TopicConnection. Closing the first session frees the
    // slot.
    assertRefused("106", () -> c.createQueueSession(true, AUTO));
    assertRefused("106", () -> ((TopicConnection) c).createTopicSession(true, AUTO));
    first.close();
    c.createQueueSession(true, AUTO);
    // setClientID is refused with 102 once a session exists.
    assertRefused("102", () -> { c.setClientID("OTHER"); return null; });
    c.close();
  }

  static JMSException toldWhenBroken(AQjmsConnection c, Callable<?> breakIt) throws Exception
  {
    // With a capacity of one, offer drops any later reports instead of blocking the thread that
    // calls the listener.
    BlockingQueue<JMSException> told = new ArrayBlockingQueue<JMSException>(1);
    c.start();
    c.setExceptionListener(null);
    // The ping period is set with no listener registered, and the listener is added afterwards.
    c.setPingPeriod(20);
    c.setExceptionListener(told::offer);
    // A quiet first 200 ms shows that pinging a healthy connection reports nothing. After breakIt,
    // the test waits up to 5 s for the report.
    assertNull(told.poll(200, TimeUnit.MILLISECONDS));
    breakIt.call();
    JMSException e = told.poll(5, TimeUnit.SECONDS);
    c.close();
    return e;
  }

  @Test
  public void exceptionListenerToldWhenTheDatabaseConnectionBreaks() throws Exception
  {
    String sid = newDatabase();
    java.sql.Connection jdbc = jdbc(sid);
    AQjmsConnection c = (AQjmsConnection) AQjmsQueueConnectionFactory.createQueueConnection(jdbc);
    // Both the closed JDBC connection and the closed pool must be reported with a message
    // containing "Closed Connection".
    assertTrue(toldWhenBroken(c, () -> { jdbc.close(); return null; }).getMessage().contains("Closed Connection"));
    OracleOCIConnectionPool pool = new OracleOCIConnectionPool(USER, PASSWORD, oci(sid), null);
    c = (AQjmsConnection) AQjmsTopicConnectionFactory.createTopicConnection(pool);
    assertTrue(toldWhenBroken(c, () -> { pool.close(); return null; }).getMessage().contains("Closed Connection"));
  }

  /** Connections the directory server holds open. */
  static int directoryConnections()
  {
    // Each live thread whose name has the server's reader prefix is counted as one open directory
    // connection.
    int open = 0;
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().startsWith("LDAPListener client connection reader"))
        open++;
    return open;
  }

  /** Waits for the directory server to let go of the connections it holds beyond open. */
  static void assertDirectoryConnectionsAtMost(int open) throws InterruptedException
  {
    // Polls up to 100 times at 20 ms, about 2 s, because the server may close connections after
    // the client has finished.
    for (int i = 0; i < 100 && directoryConnections() > open; i++)
      Thread.sleep(20);
    assertTrue(directoryConnections() <= open);
  }

  @Test
  public void destinationsAndAgentsLookedUpInTheDirectory() throws Exception
  {
    String sid = newDatabase();
    QueueConnection c = queueConnection(sid);
    AQjmsSession s = (AQjmsSession) c.createQueueSession(false, AUTO);
    startedQueue(s, "DIRQ", TEXT);
    // Attributes shared by the queue and topic entries. Each destination entry points at its table
    // entry through orclDBAQPointerAttr.
    String[] dest = { "javaClassName: oracle.jms.AQjmsDestination", "javaFactory: oracle.jms.AQjmsDestinationFactory",
                      "orclDBAQObjOwner: SCOTT" };
    add("DIRQ_T-" + sid, "orclDBAQObjName: DIRQ_T", "orclDBAQGeneric: payloadtype=" + TEXT,
        "orclDBAQGeneric: multiconsumers=false");
    add("DIRT_T-" + sid, "orclDBAQObjName: DIRT_T", "orclDBAQGeneric: payloadtype=" + TEXT,
        "orclDBAQGeneric: multiconsumers=true");
    add("DIRQ-" + sid, dest[0], dest[1], dest[2], "orclDBAQObjName: DIRQ", "orclDBAQPointerAttr: cn=DIRQ_T-" + sid,
        "orclDBAQGeneric: maxretries=3");
    add("DIRT-" + sid, dest[0], dest[1], dest[2], "orclDBAQObjName: DIRT", "orclDBAQPointerAttr: cn=DIRT_T-" + sid,
        "orclDBAQGeneric: queuetype=0");
    int open = directoryConnections();
    Queue q = (Queue) lookup("DIRQ-" + sid);
    assertDirectoryConnectionsAtMost(open);
    // The queue built from the directory entry is usable directly for send and receive in this
    // session.
    s.createSender(q).send(s.createTextMessage("via directory"));
    assertEquals("via directory", ((TextMessage) s.createReceiver(q).receive(1000)).getText());
    assertEquals("DIRT", ((Topic) lookup("DIRT-" + sid)).getTopicName());
    c.close();

    // The agent's cn packs name, address and protocol, separated by ':'. For sid X it is
    // AGENTX:scott.dirq@X:2, giving name AGENTX, address scott.dirq@X and protocol 2.
    String agent = "AGENT" + sid + ":scott.dirq@" + sid + ":2";
    add(agent, "javaClassName: oracle.jms.AQjmsAgent", "javaFactory: oracle.jms.AQjmsSubscriberFactory",
        "orclDBAQObjType: agent", "orclDBAQPointerAttr: /certs/" + sid);
    // The alias entry points at the agent's entry, and the loop checks that looking it up yields
    // the same three values.
    add("alias-" + sid, "javaClassName: oracle.jms.AQjmsAgent", "javaFactory: oracle.jms.AQjmsSubscriberFactory",
        "orclDBAQObjType: alias", "orclDBAQPointerAttr: cn=" + agent);
    for (String cn : new String[] { agent, "alias-" + sid })
    {
      AQjmsAgent a = (AQjmsAgent) lookup(cn);
      assertEquals("AGENT" + sid, a.getName());
      assertEquals("scott.dirq@" + sid, a.getAddress());
      assertEquals(2, a.getProtocol());
    }
  }
}
