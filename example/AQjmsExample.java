/*
 * Shows the library end to end: an in-memory LDAP server holds two javaNamingReference entries
 * that JNDI lookups turn into queue and topic connection factories. Each connection creates a
 * queue table and destination, starts it and moves one text message through it. A MessageListener
 * then gets a message sent after it was set, while main waits up to ten seconds on a shared
 * monitor.
 */
import java.util.Hashtable;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.directory.InitialDirContext;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import oracle.AQ.AQQueueTable;
import oracle.AQ.AQQueueTableProperty;
import oracle.jms.AQjmsDestination;
import oracle.jms.AQjmsDestinationProperty;
import oracle.jms.AQjmsSession;

/**
 * How a caller uses the library: connection factories are looked up in an
 * LDAP directory, then a queue and a topic carry text messages, and a
 * MessageListener gets a message sent after it was set.
 * The database is the in-memory stand-in of stubs/ (localhost:1521:ORCL).
 */
public class AQjmsExample
{
  public static void main(String[] args) throws Exception
  {
    // the JDK's LDAP provider runs only the object factories it is told to
    System.setProperty("jdk.jndi.ldap.object.factoriesFilter", "oracle.jms.AQjmsConnectionFactory");

    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // A null schema turns off schema checking, so entries using javaNamingReference and the
    // orclDBAQGeneric attribute are accepted without defining them.
    config.setSchema(null);
    // Port 0 lets the system choose a free port; getListenPort reads it back for the provider URL.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
    InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
    ldap.startListening();
    ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    // The two entries describe the database differently: separate host, port, SID and driver
    // fields here, and a JDBC URL with user and password below.
    ldap.add("dn: cn=qcf,dc=example,dc=com", "objectClass: javaNamingReference", "cn: qcf",
             "javaClassName: oracle.jms.AQjmsQueueConnectionFactory",
             "javaFactory: oracle.jms.AQjmsConnectionFactory",
             "orclDBAQGeneric: host=localhost", "orclDBAQGeneric: port=1521",
             "orclDBAQGeneric: sid=ORCL", "orclDBAQGeneric: driver=thin");
    ldap.add("dn: cn=tcf,dc=example,dc=com", "objectClass: javaNamingReference", "cn: tcf",
             "javaClassName: oracle.jms.AQjmsTopicConnectionFactory",
             "javaFactory: oracle.jms.AQjmsConnectionFactory",
             "orclDBAQGeneric: jdbc_connect_string=jdbc:oracle:thin:@localhost:1521:ORCL",
             "orclDBAQGeneric: username=scott", "orclDBAQGeneric: password=tiger");

    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    // The base DN is part of the URL, so the lookups below use the relative names cn=qcf and
    // cn=tcf.
    env.put(Context.PROVIDER_URL, "ldap://localhost:" + ldap.getListenPort() + "/dc=example,dc=com");
    InitialDirContext ctx = new InitialDirContext(env);
    QueueConnectionFactory qcf = (QueueConnectionFactory) ctx.lookup("cn=qcf");
    TopicConnectionFactory tcf = (TopicConnectionFactory) ctx.lookup("cn=tcf");
    System.out.println("Looked up " + qcf.getClass().getName() + " and " + tcf.getClass().getName());

    // point to point
    QueueConnection qconn = qcf.createQueueConnection("scott", "tiger");
    qconn.start();
    AQjmsSession qsess = (AQjmsSession) qconn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    AQQueueTable qtable = qsess.createQueueTable("SCOTT", "EXAMPLE_QT",
                                                 new AQQueueTableProperty("SYS.AQ$_JMS_TEXT_MESSAGE"));
    Queue queue = qsess.createQueue(qtable, "EXAMPLE_Q", new AQjmsDestinationProperty());
    ((AQjmsDestination) queue).start(qsess, true, true);
    // Sending before the receiver exists works for a queue, which holds the message until it is
    // dequeued.
    qsess.createSender(queue).send(qsess.createTextMessage("hello queue"));
    QueueReceiver receiver = qsess.createReceiver(queue);
    // receive waits at most 5000 ms and returns null if nothing came.
    System.out.println("Queue received: " + ((TextMessage) receiver.receive(5000)).getText());

    // publish and subscribe
    TopicConnection tconn = tcf.createTopicConnection();
    tconn.start();
    AQjmsSession tsess = (AQjmsSession) tconn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    AQQueueTableProperty tprop = new AQQueueTableProperty("SYS.AQ$_JMS_TEXT_MESSAGE");
    // A topic needs a queue table that allows several consumers, which the queue's table above
    // does not set.
    tprop.setMultiConsumer(true);
    Topic topic = tsess.createTopic(tsess.createQueueTable("SCOTT", "EXAMPLE_TT", tprop), "EXAMPLE_T",
                                    new AQjmsDestinationProperty());
    ((AQjmsDestination) topic).start(tsess, true, true);
    // The durable subscriber is created before publishing so that it is among the message's
    // recipients.
    TopicSubscriber subscriber = tsess.createDurableSubscriber(topic, "EXAMPLE_SUB");
    tsess.createPublisher(topic).publish(tsess.createTextMessage("hello topic"));
    System.out.println("Subscriber received: " + ((TextMessage) subscriber.receive(5000)).getText());

    // a listener gets a message sent after it was set
    final Object[] got = new Object[1];
    receiver.setMessageListener(new MessageListener()
    {
      public void onMessage(Message m)
      {
        synchronized (got)
        {
          got[0] = m;
          got.notifyAll();
        }
      }
    });
    qsess.createSender(queue).send(qsess.createTextMessage("hello listener"));
    synchronized (got)
    {
      long end = System.currentTimeMillis() + 10000;
      // Rechecking after each wakeup handles early or spurious ones, and the remaining time
      // shrinks toward a fixed deadline.
      while (got[0] == null && System.currentTimeMillis() < end)
        got.wait(end - System.currentTimeMillis());
    }
    System.out.println("Listener received: " + ((got[0] == null) ? "nothing" : ((TextMessage) got[0]).getText()));

    subscriber.close();
    // JMS allows unsubscribing only when no subscriber for that name is active, so the subscriber
    // is closed first.
    tsess.unsubscribe("EXAMPLE_SUB");
    tconn.close();
    qconn.close();
    ctx.close();
    ldap.shutDown(true);
  }
}
