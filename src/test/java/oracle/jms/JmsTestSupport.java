package oracle.jms;

import java.util.Hashtable;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import oracle.AQ.AQQueueTableProperty;

/**
 * What the tests share: an LDAP directory (UnboundID's in-memory server) holding connection factory entries, and
 * a fresh stand-in database (its own SID) per call of newDatabase(), so that tests do not see each other's queues.
 * Callers reach the library the way the example does: factory lookup, connection, session, destinations.
 */
public class JmsTestSupport
{
  public static final String USER = "SCOTT";
  public static final String PASSWORD = "tiger";

  /**
   * Both fields are guarded by the synchronized methods that use them.
   */
  static InMemoryDirectoryServer ldap;
  static int databases;

  /** The directory, started once; its base is dc=example,dc=com. */
  public static synchronized InMemoryDirectoryServer ldap() throws Exception
  {
    if (ldap == null)
    {
      // The JDK builds objects from LDAP references only for factories in this filter. It must be
      // set before the first lookup.
      System.setProperty("jdk.jndi.ldap.object.factoriesFilter",
                         "oracle.jms.AQjmsConnectionFactory;oracle.jms.AQjmsDestinationFactory;"
                         + "oracle.jms.AQjmsSubscriberFactory");
      InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
      // With no schema, entries may use javaNamingReference and orclDBAQGeneric attributes without
      // defining them.
      config.setSchema(null);
      // Port 0 takes any free port; context() reads the actual one back.
      config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
      ldap = new InMemoryDirectoryServer(config);
      ldap.startListening();
      ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    }
    return ldap;
  }

  /** A JNDI context on the directory, through the JDK's LDAP provider. */
  public static DirContext context() throws Exception
  {
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, "ldap://localhost:" + ldap().getListenPort() + "/dc=example,dc=com");
    return new InitialDirContext(env);
  }

  /** A new, empty database: the SID of a stand-in database no other test uses. */
  public static synchronized String newDatabase()
  {
    // SIDs run DB1, DB2, ... for the life of the JVM, so no two calls share one.
    return "DB" + (++databases);
  }

  public static String url(String sid)
  {
    return "jdbc:oracle:thin:@localhost:1521:" + sid;
  }

  /** Puts a connection factory entry (host/SID/port form) for this database in the directory, once, and looks it up. */
  public static Object lookupFactory(String sid, boolean topic) throws Exception
  {
    String cn = (topic ? "tcf-" : "qcf-") + sid;
    // The entry is added only once per SID and kind, so later lookups reuse it.
    if (ldap().getEntry("cn=" + cn + ",dc=example,dc=com") == null)
      ldap.add("dn: cn=" + cn + ",dc=example,dc=com", "objectClass: javaNamingReference", "cn: " + cn,
               "javaClassName: oracle.jms." + (topic ? "AQjmsTopicConnectionFactory" : "AQjmsQueueConnectionFactory"),
               "javaFactory: oracle.jms.AQjmsConnectionFactory",
               "orclDBAQGeneric: host=localhost", "orclDBAQGeneric: port=1521",
               "orclDBAQGeneric: sid=" + sid, "orclDBAQGeneric: driver=thin");
    DirContext ctx = context();
    try
    {
      // Returns the factory AQjmsConnectionFactory builds from the entry. The context is closed on
      // every path.
      return ctx.lookup("cn=" + cn);
    }
    finally
    {
      ctx.close();
    }
  }

  public static QueueConnection queueConnection(String sid) throws Exception
  {
    QueueConnection c = ((QueueConnectionFactory) lookupFactory(sid, false)).createQueueConnection(USER, PASSWORD);
    // The connection is started so receives and listeners get messages.
    c.start();
    return c;
  }

  public static TopicConnection topicConnection(String sid) throws Exception
  {
    TopicConnection c = ((TopicConnectionFactory) lookupFactory(sid, true)).createTopicConnection(USER, PASSWORD);
    c.start();
    return c;
  }

  /** A non-transacted, auto-acknowledge session on a new database. */
  public static AQjmsSession queueSession() throws Exception
  {
    return (AQjmsSession) queueConnection(newDatabase()).createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
  }

  public static AQjmsSession topicSession() throws Exception
  {
    return (AQjmsSession) topicConnection(newDatabase()).createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
  }

  /** Creates a queue table for the payload type (e.g. SYS.AQ$_JMS_TEXT_MESSAGE), a queue in it, and starts it. */
  public static Queue startedQueue(AQjmsSession s, String name, String payloadType) throws Exception
  {
    // The queue table is name + "_T" in USER's schema, e.g. "TQ" gives SCOTT.TQ_T.
    Queue q = s.createQueue(s.createQueueTable(USER, name + "_T", new AQQueueTableProperty(payloadType)), name,
                            new AQjmsDestinationProperty());
    ((AQjmsDestination) q).start(s, true, true);
    return q;
  }

  /** The same for a topic, in a multi-consumer queue table. */
  public static Topic startedTopic(AQjmsSession s, String name, String payloadType) throws Exception
  {
    AQQueueTableProperty prop = new AQQueueTableProperty(payloadType);
    // Topics need a multi-consumer queue table.
    prop.setMultiConsumer(true);
    Topic t = s.createTopic(s.createQueueTable(USER, name + "_T", prop), name, new AQjmsDestinationProperty());
    ((AQjmsDestination) t).start(s, true, true);
    return t;
  }
}
