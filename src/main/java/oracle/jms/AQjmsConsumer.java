/*
 * Receives messages from a database queue or topic on behalf of a JMS session, either through
 * blocking receive calls or through a listener that the database notifies and that is then driven
 * by pollMessage or notifyConsumer. Every receive path ends in dequeue, which binds a callable
 * statement or calls a native routine, waits in slices of the session's close-check interval so a
 * close can interrupt it, turns the result into a typed message and commits unless told not to.
 * State carried between calls includes first_receive, which switches navigation from 1 to
 * navig_mode after the first receive, and deq_mode, which the browse methods overwrite.
 * close_in_progress or a null jms_sess marks the consumer closed; close releases the statement,
 * the notification registration and all references.
 */
package oracle.jms;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.Reference;
import javax.naming.Referenceable;

import oracle.AQ.AQDriverManager;
import oracle.AQ.AQSignature;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.jdbc.util.RepConversion;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/**
 * One class serves queue receivers, topic subscribers and topic receivers; dest_type, fixed in the
 * constructor, decides whether a consumer name is passed to the dequeue and which of getQueue or
 * getTopic succeeds.
 */
public class AQjmsConsumer implements AQjmsQueueReceiver,
                                      AQjmsTopicSubscriber, AQjmsTopicReceiver,
                                      Referenceable
{
  void register(int port) throws JMSException
  {
    OracleCallableStatement reg_stmt = null;
    String dest_name;
    
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.register", "enter");
    try
    {
      // The statement comes from the session; only the failure path below destroys it, and the
      // cause is rethrown through AQjmsError with code 199.
      reg_stmt = jms_sess.getRegisterStmt();
  
      reg_stmt.setString(1, cons_dest.getQueueOwner().toUpperCase());

      // A topic subscription is named destination plus ':' plus consumer name, so "APP.NEWS" with
      // consumer "sub1" is sent as "APP.NEWS:SUB1" after upper-casing; a queue uses the
      // destination name alone.
      if (dest_type == AQjmsConstants.TOPIC)
        dest_name = (cons_dest.getCompleteName() + ':' + cons_name);
      else
        dest_name = cons_dest.getCompleteName();
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.register", 
                             "Subname " + dest_name);
      reg_stmt.setString(2, dest_name.toUpperCase());
                                        // register for subscriber/receiver/listener
      String protocol = "jmsc://";
      AQjmsOracleDebug.println("protocol jmsc:"); 
      reg_stmt.setString(3, protocol);
                                        // net address is the local host name
      String net_address = InetAddress.getLocalHost().getHostName();
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.register", 
                                      "address " + net_address);
      reg_stmt.setString(4, net_address);
      // The port is boxed and bound as an SQL INTEGER; the two inputs after it are bound as 1 on
      // every registration.
      reg_stmt.setObject(5, new Integer(port), Types.INTEGER);
      reg_stmt.setObject(6, new Integer(1), Types.INTEGER);
      reg_stmt.setObject(7, new Integer(1), Types.INTEGER);
      reg_stmt.executeQuery();

    } catch(Exception e)
    {
      jms_sess.destroyStmt(reg_stmt);
      AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.register-ex1", e);
      AQjmsError.throwEx(199, e);
    }
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.register", "exit");
  }
  /**
   * Removes the registration made by register, so the owner, subscription name, protocol, host
   * name and port must be built exactly as register builds them, or the database entry will not
   * match.
   */
  void unregister(int port, AQjmsConnection conn) throws JMSException
  {
    OracleCallableStatement unreg_stmt = null;
    String dest_name;
    
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.unregister", "enter"); 
    try
    {
      unreg_stmt = jms_sess.getUnregisterStmt();
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.unregister", 
               "Schema " + cons_dest.getQueueOwner());

      // The owner is upper-cased here as in register, keeping both calls on the same key.
      unreg_stmt.setString(1, cons_dest.getQueueOwner().toUpperCase());

      if (dest_type == AQjmsConstants.TOPIC)
        dest_name = (cons_dest.getCompleteName() + ':' + cons_name);
      else
        dest_name = cons_dest.getCompleteName();
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.unregister", 
               "Subname " + dest_name);

      unreg_stmt.setString(2, dest_name.toUpperCase());
                                        // unregister for subscriber/receiver/listener
      String protocol = "jmsc://";
      AQjmsOracleDebug.println("protocol jmsc:"); 
      unreg_stmt.setString(3, protocol);
                                        // net address is the local host name
      String net_address = InetAddress.getLocalHost().getHostName();
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.unregister", 
                                      "address " + net_address);
      unreg_stmt.setString(4, net_address);

      unreg_stmt.setObject(5, new Integer(port), Types.INTEGER);

      unreg_stmt.executeQuery();

    } catch(Exception e)
    {
      // On failure the statement is destroyed and error 202 is raised; the original exception is
      // only traced, not attached.
      jms_sess.destroyStmt(unreg_stmt);
      AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.unregister-ex1", e);
      AQjmsError.throwEx(202);
    }
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.unregister", "exit");
  }
  /**
   * Tries one immediate dequeue for a listener and returns true only when a message was handed to
   * it. The session's listener takes precedence over this consumer's own; with neither set it
   * returns false without touching the database.
   */
  boolean pollMessage(MessageListener sess_listener) throws JMSException
  {
    boolean message_returned = false;

    MessageListener listen = null;
    AQjmsOracleDebug.trace(3, "AQjmsConsumer.pollMessage", "entry");
    AQjmsOracleDebug.trace(3, "AQjmsConsumer.pollMessage", " cons_name:" +
                           cons_name + "cons_length: " + cons_name);
    if (sess_listener != null)
      listen = sess_listener;
    else
      listen = listener;
    if (listen == null)
    {
      AQjmsOracleDebug.trace(4, "AQjmsConsumer.pollMessage", "exit");
      return message_returned;
    }

    // Wait time 0 rounds to 0 seconds in dequeue, giving a single attempt with no wait. Navigation
    // 1 and mode 3 are fixed here, and no_commit is true so the dequeue is committed only after
    // the listener has returned.
    Message msg = dequeue(cons_dest, 0, cons_name, 
                          1,
                          3,
                          null, true);
    if (msg != null)
    {
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.pollMessage",
                             "before onMessage");
      try 
      {
        // startListener and stopListener bracket the callback; the finally block runs stopListener
        // even when onMessage or the commit throws, and in that case doCommit never runs and the
        // exception propagates.
        jms_sess.startListener();
        listen.onMessage(msg);
        doCommit(jms_sess);
      }
      finally
      {
        jms_sess.stopListener();
      }
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.pollMessage",
                             "after onMessage");
      message_returned = true;
    }
    AQjmsOracleDebug.trace(3, "AQjmsConsumer.pollMessage", "exit");
    return message_returned;
  }

  /**
   * Handles one database notification: it returns false unless the notification's "QueueName"
   * matches this destination, compared without case, and for a topic its "Consumer" also matches
   * cons_name. On a match it dequeues at once and calls the listener.
   */
  boolean notifyConsumer(Hashtable ntfnHash, 
                         MessageListener sess_listener) throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.notifyConsumer", "entry");
    MessageListener listen = null;

    if (sess_listener != null)
      listen = sess_listener;
    else
      listen = listener;

    String ntfnQueue = (String)ntfnHash.get("QueueName");
    String ntfnConsumer = (String)ntfnHash.get("Consumer");

    String myQueue = cons_dest.getCompleteName();

    AQjmsOracleDebug.trace(5, "AQjmsConsumer.notifyConsumer",
                            " queue:" + ntfnQueue +
                            " queue length:" + ntfnQueue.length()+
                            " myqueue:" + myQueue+
                            " myQueueLength:" + myQueue.length());
    if (dest_type == AQjmsConstants.TOPIC)
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.notifyConsumer",
                            " consumer:" + ntfnConsumer +
                            "consumer length:" + ntfnConsumer.length()+
                            " cons_name: " + cons_name+
                            " cons_name length:" + cons_name.length());

    if (dest_type == AQjmsConstants.TOPIC)
    {
      // A topic needs both the queue and the consumer to match, because several subscribers on one
      // topic receive notifications for the same queue.
      if (!(myQueue.equalsIgnoreCase(ntfnQueue)) || 
          !(ntfnConsumer.equalsIgnoreCase(cons_name)))
      {
        AQjmsOracleDebug.println("false1"); 
        return false;
      }
    }
    else
    {
      if (!(myQueue.equalsIgnoreCase(ntfnQueue)))
      {
        AQjmsOracleDebug.println("false2"); 
        return false;
      }
    }
    // The listener is checked only after matching, so a matching notification with no listener
    // still yields false.
    if (listen == null)
      return false;
    // The consumer name taken from the notification is the one dequeued for; for a topic it equals
    // cons_name apart from case, which was checked above.
    Message msg = dequeue(cons_dest, 0, ntfnConsumer, 
                          1,
                          3,
                          null, true);
    if (msg != null)
    {
      AQjmsOracleDebug.println("there was a message");
      try
      {
        jms_sess.startListener();
        listen.onMessage(msg);
        doCommit(jms_sess);
      }
      finally
      {
        jms_sess.stopListener();
      }
      AQjmsOracleDebug.trace(4, "AQjmsConsumer.notifyConsumer", "exit");    
      return true;
    }
    else    
      return false;
  }

  /**
   * Commits the session's database connection only when the session is not transacted and not in
   * CLIENT_ACKNOWLEDGE mode; in those two modes the dequeue is left in the open transaction. Any
   * failure is rethrown with code 120.
   */
  private void doCommit(AQjmsSession sess) throws JMSException
  {
    try
    {
      if (!sess.getTransacted() && sess.getAckMode() != Session.CLIENT_ACKNOWLEDGE)
      {
        Connection con = sess.getDBConnection();
        con.commit();
      }
    }
    catch(Exception ex)
    {
        AQjmsError.throwEx(120, ex);
    }
  }

  /**
   * The flag is passed to the native dequeue and to every object message built in dequeue, so it
   * affects only receives made after it is set.
   */
  public void setXmlReceive(boolean r_mode)
  {
    xml_receive = r_mode; 
  }
  
  /**
   * Shorthand for a consumer with no selector, no transformation and nolocal false.
   */
  AQjmsConsumer(AQjmsSession session, Destination dest, int d_type, 
                int mode, String cons_name,
                Object factory) throws JMSException
  {
    this(session, dest, d_type, mode, cons_name, factory, null, null, false);
  }
  
  /**
   * Adds a selector and a transformation name; nolocal stays false.
   */
  AQjmsConsumer(AQjmsSession session, Destination dest, int d_type, 
                int mode, String cons_name,
                Object factory, AQjmsSelector selector, String transfxm) throws JMSException
  {
    this(session, dest, d_type, mode, cons_name, factory, selector, transfxm, false);
  }
  
// constructor
  AQjmsConsumer(AQjmsSession session, Destination dest, int d_type, 
                int mode, String cons_name,
                Object factory, AQjmsSelector selector, String transfxm,
                boolean nolocal) throws JMSException
  {
    // Validates in a fixed order: destination present, temporary destination owned by this
    // connection, mode in range, topic has a consumer name, then payload type against the factory
    // argument. Any failure raises through AQjmsError before the consumer is usable.
    AQjmsOracleDebug.trace(4, "AQjmsConsumer-constructor", "entry");
    
    if (dest == null)
      AQjmsError.throwEx(200);

    jms_sess = session;
    cons_dest = (AQjmsDestination)dest;
    dest_type = d_type;
    listener = null;
    deq_stmt = null;
    // A temporary destination can be consumed only through the connection that owns it; a mismatch
    // raises 231.
    if ((dest instanceof AQjmsDestination)
        && ((AQjmsDestination)dest).isTemp()
        && jms_sess.getJmsConnection() != AQjmsConnection.getJmsConnection(
                                                      (AQjmsDestination)dest ))
      AQjmsError.throwEx(231); 

    // Only modes 1 to 5 are stored; these are the dequeue_mode values the rest of the class passes
    // to dequeue (1 and 2 by browse, 3 by the listener paths, 4 by receiveNoData, 5 by
    // receiveSignature).
    if (mode == 1 ||
        mode == 2 ||
        mode == 3 ||
        mode == 4 ||
        mode == 5)
      deq_mode = mode;
    else
      AQjmsError.throwEx(124);

    // navig_mode can later be changed by setNavigationMode, while visibility stays 2 for the life
    // of the consumer.
    navig_mode = 3;
    visibility = 2;
    // A topic consumer needs a name because register and dequeue build the subscription from it; a
    // queue consumer may pass null.
    if (d_type == AQjmsConstants.TOPIC && cons_name == null)
      AQjmsError.throwEx(116);
    this.cons_name = cons_name;
    AQjmsOracleDebug.trace(5, "AQjmsConsumer-constructor", 
               "dest_type: " + d_type);
    AQjmsOracleDebug.trace(5, "AQjmsConsumer-constructor", 
               "cons_dest: " + cons_dest.getCompleteName());
    if (cons_name != null)
      AQjmsOracleDebug.trace(5, "AQjmsConsumer-constructor", 
               "consumer_name: " + cons_name);


    String p_type = cons_dest.getAdtType();
    AQjmsOracleDebug.trace(5, "AQjmsConsumer-constructor", 
               "p_type: " + p_type);
    // The six built-in JMS payload types need no factory. ANYDATA needs none and gets type-map
    // entries instead. Any other object type must come with a CustomDatumFactory or
    // ORADataFactory.
    if (   !(p_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE"))
       &&  !(p_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE"))
       &&  !(p_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE"))
       &&  !(p_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE"))
       &&  !(p_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE"))
       &&  !(p_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE")))
    {
      if (p_type.equalsIgnoreCase("SYS.ANYDATA"))
      {
        if (factory != null)
        {
          AQjmsError.throwEx(223);
        }
        // These entries let the driver turn JMS objects embedded in an ANYDATA payload into the _C
        // classes that dequeue tests with instanceof. A class that fails to load is only traced,
        // and construction still succeeds.
        Map typeMap = jms_sess.getTypeMap();
        try 
        {
          typeMap.put("SYS.AQ$_JMS_TEXT_MESSAGE", Class.forName("oracle.jms.AQjmsTextMessage_C"));
          typeMap.put("SYS.AQ$_JMS_BYTES_MESSAGE", Class.forName("oracle.jms.AQjmsBytesMessage_C"));
          typeMap.put("SYS.AQ$_JMS_STREAM_MESSAGE", Class.forName("oracle.jms.AQjmsStreamMessage_C"));
          typeMap.put("SYS.AQ$_JMS_MAP_MESSAGE", Class.forName("oracle.jms.AQjmsMapMessage_C"));
          typeMap.put("SYS.AQ$_JMS_OBJECT_MESSAGE", Class.forName("oracle.jms.AQjmsObjectMessage_C"));
        }
        catch (Exception e) 
        { 
          AQjmsOracleDebug.traceEx(5, "AQjmsConsumer-constructor-typemap-ex", e);
        }
      }
      else
      {
        if (factory == null)
        {
          AQjmsError.throwEx(137); 
        }
        // Exactly one of the two factories is kept, chosen by the factory's interface; a factory
        // implementing neither raises 222.
        cd_factory = null;
        od_factory = null;
        if ((factory instanceof CustomDatumFactory))
          cd_factory = (CustomDatumFactory)factory;
        else if ((factory instanceof ORADataFactory)) 
          od_factory = (ORADataFactory)factory;
        else
        {
          AQjmsError.throwEx(222);
        }
      }
    }
    else
    { // JMS message
      // A factory given with a JMS payload type is rejected with 136, not ignored.
      if (factory != null)
      {
        AQjmsError.throwEx(136);
      }
      cd_factory = null;
      od_factory = null;
    }
    
    if (selector != null)
      this.selector = selector;
    else
      this.selector = null;
    if (selector != null)
      AQjmsOracleDebug.trace(5, "AQjmsConsumer-constructor",
                           "selector: " + selector.getSelectorString());
    // first_receive starts true so the first receive of this consumer uses navigation 1 whatever
    // navig_mode is.
    this.nolocal = nolocal;
    first_receive = true;
    close_in_progress = false;
    this.transfxm = transfxm;

    AQjmsOracleDebug.trace(4, "AQjmsConsumer-constructor", "exit");

    // The client ID is captured once here and used by closeConsumerResources to deactivate a
    // durable subscriber; a later change on the connection is not seen.
    ClientID = jms_sess.jms_conn.getClientID();

  }

  /**
   * Returns the selector's original text, or null for a consumer without one; throws once the
   * consumer is closed.
   */
  public synchronized String getMessageSelector() throws JMSException
  {
    checkConsumerClosed();
    if (selector!=null)
      return selector.getSelectorString();
    else
      return null;
  }

  /**
   * The JNDI reference names this class and its object factory and carries no address entries, so
   * the factory gets no state from it.
   */
  public Reference getReference()
  {
    return new Reference("oracle.jms.AQjmsConsumer",
                         "oracle.jms.AQjmsSubscriberFactory", null);
  }
  public synchronized MessageListener getMessageListener() throws JMSException
  {
    checkConsumerClosed();
    return listener;
  }
  /**
   * Starts notification-driven delivery the first time a listener is set. When the consumer had no
   * listener and gets one, it creates an event listener from the connection, registers its port
   * through the session, starts it if the connection is already started and adds this consumer to
   * it. Replacing one listener with another, or with null, leaves the registration and event
   * listener in place.
   */
  public void setMessageListener(MessageListener l) throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.setMessageListener", "entry");
    checkConsumerClosed();

    AQjmsConnection conn = jms_sess.getJmsConnection();
    // A session-level listener and a consumer-level one are exclusive; 198 is raised here just as
    // receiveFromAQ raises it.
    if (jms_sess.getMessageListener() != null)
      AQjmsError.throwEx(198);
    boolean had_listener = (listener != null);
    listener = l;
    if (!had_listener && listener != null)
    {
      evtListener = conn.createEventListener();
      jms_sess.register(evtListener.getPort(), this);
        
      if (conn.isConnectionStarted())
        evtListener.startAQjmsEventListener();
      evtListener.addConsumer(jms_sess, this);
    }
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.setMessageListener", "exit");
  }


  /**
   * Blocks until a message arrives, the consumer is closed or the call fails.
   */
  public Message receive() throws JMSException
  {
    return receiveFromAQ(AQjmsConstants.WAIT_FOREVER);
  }

  /**
   * Makes one attempt and returns null when nothing is available.
   */
  public Message receiveNoWait() throws JMSException
  {
    return receiveFromAQ(AQjmsConstants.WAIT_NONE);
  }

  /**
   * A timeout of 0 means wait forever, as in the JMS API; any other value is in milliseconds and
   * rounded up to whole seconds in dequeue.
   */
  public Message receive(long timeout) throws JMSException
  {
    if (timeout == 0)
    {
      timeout = AQjmsConstants.WAIT_FOREVER;
    }
    return receiveFromAQ(timeout);
  }

  /**
   * Same as receive() but with a signature bound into the dequeue on sessions that report 8.2
   * compatibility.
   */
  public Message receive(AQjmsSignature sign) throws  JMSException
  {
    return receiveFromAQ(AQjmsConstants.WAIT_FOREVER, sign);
  }

  public Message receive(long timeout, AQjmsSignature sign) throws  JMSException
  {
    if (timeout == 0)
    {
      timeout = AQjmsConstants.WAIT_FOREVER;
    }
    return receiveFromAQ(timeout, sign);
  }


  /**
   * Public entry taking a raw timeout; 0 is not converted here, so it rounds to a zero-second wait
   * in dequeue rather than waiting forever.
   */
  public Message receiveFromAQ(long timeout) throws JMSException
  {
    return receiveFromAQ(timeout, null);
  }

  /**
   * Uses the current deq_mode, so after a browse call this method keeps browsing. It returns null
   * without waiting when the connection is not started, and also when dest_type is neither QUEUE
   * nor TOPIC.
   */
  synchronized Message receiveFromAQ(long timeout, 
                            AQjmsSignature sign) throws JMSException
  {
    Message ret_val = null;

    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receive-2", "entry");
    checkConsumerClosed();
    // refused before the session's lock is taken: a poller of the session
    // listener holds it while it waits for this consumer
    if (jms_sess.getMessageListener() != null)
      AQjmsError.throwEx(198);
    if (!jms_sess.getJmsConnection().isConnectionStarted())
      return null;   

    AQjmsOracleDebug.trace(5, "AQjmsConsumer.receive-2", 
      "timeout(millisecs): " + timeout);

    // The first receive uses navigation 1 and later ones use navig_mode; with the default 3, calls
    // go 1, 3, 3. The flag is cleared before the dequeue, so a failed first receive still switches
    // to navig_mode.
    int firstmsg;
    if (first_receive)
    {
      firstmsg = 1;
      first_receive = false;
    }
    else
    {
      firstmsg = navig_mode;
    }
    // A queue dequeue passes no consumer name; a topic passes cons_name so the subscriber's own
    // copy is taken.
    if (dest_type == AQjmsConstants.QUEUE)
      ret_val = dequeue(cons_dest, timeout, null, firstmsg,
                        deq_mode, sign, false);
    else if (dest_type == AQjmsConstants.TOPIC)
      ret_val = dequeue(cons_dest, timeout, cons_name, firstmsg,
                        deq_mode, sign, false);
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receive-2", "exit");
    return ret_val;
  }

  /**
   * Removes each listed message by message ID without building messages: for each ID string it
   * installs a one-off selector and runs receiveNoData with no wait. The previous selector and
   * deq_mode are restored whatever happens; the first JMSException stops the loop and is rethrown
   * after the restore.
   */
  synchronized void purgeSeen(Hashtable qid_table, int dest_pload_type) throws JMSException
  {   
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.purgeSeen", "entry");
    if (qid_table != null)
    {
      AQjmsSelector old_sel = this.selector;
      int old_mode = this.deq_mode;
      this.deq_mode = 3;
      JMSException throw_ex = null;

      Enumeration en = qid_table.elements();
      while (en.hasMoreElements())
      {
        try
        {
          String msgidStr = (String)en.nextElement();
          // An ID "ABC123" becomes the selector text "JMSMessageID = 'ABC123'", parsed as a queue
          // selector for the destination's payload type.
          String selstr = "JMSMessageID = '" + msgidStr + "'";
          selector = new AQjmsSelector(selstr, AQjmsConstants.QUEUE, dest_pload_type,
                                       jms_sess.is82compatible());
          // receiveNoData raises 113 when the connection is not started, which ends the purge
          // through the catch below.
          receiveNoData(AQjmsConstants.WAIT_NONE);
        }
        catch (JMSException ex)
        {
          AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.purgeSeen", ex);
          throw_ex = ex;  // remember the exception
          break;
        }
      }
      this.selector = old_sel;
      this.deq_mode = old_mode;
      if (throw_ex != null)
        throw throw_ex;
    }
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.purgeSeen", "exit");
  }
  

  /**
   * Native dequeue used when the OCI path is chosen in dequeue; it receives the session's
   * environment, error and service handles plus its context and returns a built message or null.
   */
  private native AQjmsMessage ocideq(String p_q_name,
                                     String p_consumer_name,
                                     int p_payload_type,
                                     boolean p_jms_message,
                                     int p_deqmode,
                                     int p_navigation,
                                     String p_corrid,
                                     String p_deq_cond, 
                                     byte[] p_msgid,
                                     int p_visibility, 
                                     long p_wait_time,
                                     boolean p_xml_mode,
                                     long[] p_ociParams,
                                     long p_ociContext,
                                     String p_transfxm,
                                     AQjmsSession sess) 
                    throws Exception;

  /**
   * Core dequeue shared by every receive path. It converts the timeout to seconds and splits it
   * into close-check slices, picks the factory and payload code from the destination's type, and
   * decomposes the selector. It then dequeues natively or through a bound callable statement, one
   * slice at a time, checking for close after each. Finally it builds the message from the output
   * parameters, fixes up properties, expiration and redelivery, and commits unless no_commit is
   * true. Returns null on close, on mode 4 and when the wait runs out.
   */
  synchronized Message dequeue(AQjmsDestination dest, 
                  long wait_time, String consumer_name, 
                  int navigation, int dequeue_mode,
                  AQjmsSignature sign, boolean no_commit) 
                  throws JMSException
  {
   int intt = 0;
   Object factory = null;
   Connection con = null;
   AQjmsMessage msg = null;
   Date dt = null;
    long sec_timeout, iterations;
    long last_interval;
   AQjmsMessageHeaderExt msg_header = null;
   AQjmsPropertyList p_list = null;
   Hashtable prop_table= null;
   ORAData adtData = null;
   ResultSet rs  = null;
   CustomDatum  cData = null;
   String q_name = null;
   String corr_id = null;
   String p_type = "";
   String p_data_type =  "";
   String deq_cond = null;
   byte[] deq_msgid = null;
   boolean use_ociaq_lib = false;
   int payload_type = -1;
   boolean jms_message = false;
   long[] oci_params = null;
   long oci_context = 0L;
   Object anydata = null;
   boolean is_anydata_jms_message = false;
   
   
   AQjmsOracleDebug.trace(4, "AQjmsConsumer.dequeue", "entry");

    checkConsumerClosed();
    // Milliseconds are rounded up to whole seconds: 1500 gives 2, 1 gives 1, 0 gives 0; any
    // negative value means wait forever.
    if (wait_time >= 0)
      sec_timeout = (wait_time + 999)/1000;
    else
      sec_timeout = AQjmsConstants.WAIT_FOREVER;

    int close_check_interval = jms_sess.getCloseCheckInterval();
      
    AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", 
         "sec_timeout: " + sec_timeout + "  close_check_interval: " + 
                           close_check_interval);


    // The wait is cut into slices of close_check_interval seconds so that a close is noticed
    // between slices. With 25 seconds and an interval of 10 there are 3 slices, the last 5
    // seconds; with 30 there are 3, the last 10; with 7 there is one slice of 7.
    if (sec_timeout > close_check_interval)
    {
      iterations = sec_timeout / close_check_interval;
      last_interval = sec_timeout % close_check_interval;
      if (last_interval > 0)
        iterations++;
      else
        last_interval = close_check_interval;
    }
    else  // Only one interval
    {
      iterations = 1;
      last_interval = sec_timeout;
    }

    AQjmsOracleDebug.println("Timeout: " + sec_timeout +
                             " Iterations: " + iterations +
                            " Interval: " + close_check_interval +
                           " Last_interval: " + last_interval);

    if (dest == null || dest.getCompleteName() == null)
        AQjmsError.throwEx(200);
    p_data_type = dest.getAdtType(); 
    p_type = dest.getAdtType();
    q_name = dest.getCompleteName();
    AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", 
         "q_name: " + q_name +
         "  p_data_type: " + p_data_type);

    AQjmsConnection conn = jms_sess.getJmsConnection();
    // ANYDATA payloads can be read only with the oci8 driver; any other driver raises 225 before
    // anything is bound.
    if (p_data_type.equalsIgnoreCase("SYS.ANYDATA") && 
       !conn.getDriver().equalsIgnoreCase("oci8"))
    {
      AQjmsError.throwEx(225);
    }
    Hashtable typeMap = null;
    try
    {
      con = jms_sess.getDBConnection();
    
      // The connection's type map is used as a Hashtable, and the agent mapping below is put into
      // it on every dequeue.
      typeMap = (Hashtable)((OracleConnection)con).getTypeMap();
    }
    catch (Exception e) { AQjmsError.throwEx(112); }
    AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "After getDbConnection");
      
    try
    {
      // map the agent type to the oracle agent class
      typeMap.put("SYS.AQ$_AGENT", Class.forName("oracle.AQ.AQOracleAgent"));
    }
    catch (Exception e) { AQjmsError.throwEx(146); }

    try
    {
        // Maps the payload type to a factory and a numeric code for the native call: generic JMS
        // message 0 with no factory, text 0, bytes 1, stream 2, map 3, object 4. ANYDATA has no
        // factory; other types use the constructor's factory and leave the code at -1. An unknown
        // type without a factory raises 129.
        if (p_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE"))
        {
          jms_message = true;
          payload_type = 0; 
        }
        else if (p_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE"))
        {
          factory = AQjmsTextMessage_C.getFactory();
          payload_type = 0; 
        }
        else if (p_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE"))
        {
          factory = AQjmsBytesMessage_C.getFactory();
          payload_type = 1; 
        }
        else if (p_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
        {
          factory = AQjmsStreamMessage_C.getFactory();
          payload_type = 2; 
        }
        else if (p_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE"))
        {
          factory = AQjmsMapMessage_C.getFactory();
          payload_type = 3; 
        }
        else if (p_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE"))
        {
          factory = AQjmsObjectMessage_C.getFactory();
          payload_type = 4; 
        }
        else if (p_type.equalsIgnoreCase("SYS.ANYDATA"))
        {
          factory = null;
        }
        else if (cd_factory != null || od_factory != null) 
        {
          factory = (cd_factory!=null)?cd_factory:od_factory;
        }
        else
        {
          AQjmsError.throwEx(129, p_type);
        }

        AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", 
                               "Payload type" + payload_type);

        // A selector adds exactly one restriction: message ID, correlation ID or a dequeue
        // condition. Other selector types add none, so all three stay null.
        if (selector != null)
        {
          AQjmsOracleDebug.println("AQjmsConsumer selector: " + selector);
          if (selector.getSelectorType() == AQjmsConstants.SEL_MSGID)
          {
             deq_msgid = selector.getSelectorMessageId();
             AQjmsOracleDebug.println("AQjmsConsumer selector-msgid: " + 
                             RepConversion.bArray2String(selector.getSelectorMessageId()));
          }
          else if (selector.getSelectorType() == AQjmsConstants.SEL_CORRID)
          {
             corr_id = selector.getSelectorCorrelationId();
             AQjmsOracleDebug.println("AQjmsConsumer selector corr_id: " +
                                       corr_id);
          }
          else if (selector.getSelectorType() == AQjmsConstants.SEL_DEQCND)
          {
             deq_cond = selector.getRule();
             AQjmsOracleDebug.println("AQjmsConsumer selector deq_cnd: " +
                                       deq_cond);
          }
        }

        // The native path needs the oci8 driver, no user factory, a non-ANYDATA payload and OCI AQ
        // enabled in AQDriverManager; anything else uses the JDBC statement.
        if ((conn.getDriver() != null) &&
            conn.getDriver().equalsIgnoreCase("oci8"))
        {
          if (cd_factory == null && od_factory == null 
           && !p_data_type.equalsIgnoreCase("SYS.ANYDATA") && AQDriverManager.isOciAQEnabled())
           use_ociaq_lib = true;
        }

        if (use_ociaq_lib)
        {
          // The handles are copied from the session on each call, so the native routine works
          // against the session's current OCI state.
          oci_params = new long[3];
          oci_params[0] = jms_sess.oci_env_handle;
          oci_params[1] = jms_sess.oci_err_handle;
          oci_params[2] = jms_sess.oci_svc_handle;
          oci_context = jms_sess.oci_aq_cntxt;
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "use_ociaq_lib = true");
        }
        else
        {
          // The generic JMS message type can be read only on the native path; on JDBC it raises
          // 129.
          if (jms_message)
            AQjmsError.throwEx(129, p_type);

          AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "use_ociaq_lib = false");
          // Statement slots: 1 queue, 2 consumer, 3 message ID, 4 correlation ID, 5 mode, 6
          // navigation, 7 visibility, 8 wait per slice, 9 to 24 mostly outputs, 25 payload, and 26
          // to 29 only on sessions reporting 8.2 compatibility.
          deq_stmt = jms_sess.getDequeueStmt();

          deq_stmt.setString(1, q_name); 

          deq_stmt.setString(2, consumer_name); 
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", 
            "consumer_name: " + consumer_name);

          // Every branch binds slots 3 and 4, and slot 26 when present, even to null, because the
          // statement may be a cached one still holding the previous call's values.
          if (selector != null)
          {
            AQjmsOracleDebug.println("AQjmsConsumer selector: " + selector);
            if (selector.getSelectorType() == AQjmsConstants.SEL_MSGID)
            {
               deq_msgid = selector.getSelectorMessageId();
               deq_stmt.setBytes(3, deq_msgid);
               deq_stmt.setString(4, null);
               if (jms_sess.is82compatible())
                 deq_stmt.setString(26, null);
               AQjmsOracleDebug.println("AQjmsConsumer selector-msgid: " + 
                                RepConversion.bArray2String(selector.getSelectorMessageId()));
            }
            else if (selector.getSelectorType() == AQjmsConstants.SEL_CORRID)
            {
               deq_stmt.setNull(3, OracleTypes.RAW);
               deq_stmt.setString(4, corr_id);
               if (jms_sess.is82compatible())
                 deq_stmt.setString(26, null);
               AQjmsOracleDebug.println("AQjmsConsumer selector-corrid: " +
                                         corr_id);
            }
            else if (selector.getSelectorType() == AQjmsConstants.SEL_DEQCND)
            {
               deq_stmt.setNull(3, OracleTypes.RAW);
               deq_stmt.setString(4, null);
               if (jms_sess.is82compatible())
                 deq_stmt.setString(26, deq_cond);
               AQjmsOracleDebug.println("AQjmsConsumer selector-condition: " +
                                         deq_cond);
            }
            else
            {
              /* any other selector type */
              deq_stmt.setNull(3, OracleTypes.RAW);
              deq_stmt.setString(4, null);
              if (jms_sess.is82compatible())
                deq_stmt.setString(26, null);
            }
          }
          else
          { // selector is null
            deq_stmt.setNull(3, OracleTypes.RAW);
            deq_stmt.setString(4, null);
            if (jms_sess.is82compatible())
              deq_stmt.setString(26, null);
          }
          // Mode and navigation come from the caller while visibility comes from the field; each
          // is bound as an SQL INTEGER.
          Integer iobj = new Integer(dequeue_mode);
          deq_stmt.setObject(5, iobj, Types.INTEGER);
          iobj = new Integer(navigation);
          deq_stmt.setObject(6, iobj, Types.INTEGER);
          iobj = new Integer(visibility);
          deq_stmt.setObject(7, iobj, Types.INTEGER);
          
          AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", 
             "dq_mode: "+ dequeue_mode + "navig: "+ navigation +"visibility: "+ visibility);

          //deq_time
          deq_stmt.registerOutParameter(9, Types.DATE);
          // Outputs read after the call: 9 enqueue time, 10 state, 11 message ID, 12 correlation
          // ID, 13 priority, 14 delay, 15 expiration, 16 attempts, 17 exception queue, 18
          // recipients, 19 to 21 sender name, address and protocol, 22 original message ID.
          deq_stmt.registerOutParameter(10, Types.INTEGER);
          deq_stmt.registerOutParameter(11, OracleTypes.RAW);
          deq_stmt.registerOutParameter(12, Types.VARCHAR);
          deq_stmt.registerOutParameter(13, Types.INTEGER);
          deq_stmt.registerOutParameter(14, Types.INTEGER);
          deq_stmt.registerOutParameter(15, Types.INTEGER);
          deq_stmt.registerOutParameter(16, Types.INTEGER);
          deq_stmt.registerOutParameter(17, Types.VARCHAR);
          deq_stmt.registerOutParameter(18, OracleTypes.ARRAY, "SYS.AQ$_RECIPIENTS");
          deq_stmt.registerOutParameter(19, Types.VARCHAR);
          deq_stmt.registerOutParameter(20, Types.VARCHAR);
          deq_stmt.registerOutParameter(21, Types.INTEGER);
          deq_stmt.registerOutParameter(22, OracleTypes.RAW);
          iobj = new Integer(1);
          deq_stmt.setObject(23, iobj, Types.INTEGER);
          deq_stmt.registerOutParameter(24, OracleTypes.RAW);

          // With a transformation the payload slot is typed as the transformation's target type,
          // found through getTransfxmDest; XMLTYPE is registered as OPAQUE and any other type as
          // STRUCT.
          if (transfxm != null)
          {
            String pdata_type;
            pdata_type = getTransfxmDest(dest, transfxm);
            if (pdata_type.equalsIgnoreCase("SYS.XMLTYPE"))
            {
              deq_stmt.registerOutParameter(25, OracleTypes.OPAQUE, pdata_type);
            }
            else
            {
              deq_stmt.registerOutParameter(25, Types.STRUCT, pdata_type);
            }
          }
          else 
          {
            if (p_data_type.equalsIgnoreCase("SYS.XMLTYPE"))
            {
              deq_stmt.registerOutParameter(25, 
              OracleTypes.OPAQUE, p_data_type);
            }
            else
            {
              deq_stmt.registerOutParameter(25, Types.STRUCT, p_data_type);
            }
          }

          if (jms_sess.is82compatible())
          {
            // With no signature a typed null is bound, so the 8.2 signature slots are filled on
            // every call.
            if (sign != null)
              deq_stmt.setORAData(27, sign);
            else
              deq_stmt.setNull(27, Types.STRUCT, "SYS.AQ$_SIG_PROP");
            deq_stmt.registerOutParameter(28, Types.STRUCT, "SYS.AQ$_SIG_PROP");
            deq_stmt.setString(29, transfxm);
          }
        }

      // Finite wait: each slice waits close_check_interval seconds except the last, which waits
      // last_interval. A SQLException with code 25228 or 25263 on a slice other than the last
      // starts the next slice; on the last slice, or with any other code, it goes to the outer
      // catch.
      if (sec_timeout != -1)  // finite timeout, split into intervals
      {
        for (int i = 0; i < iterations; i++)
        {
        boolean repeat = false;
        try 
        {
          long cur_time;
          if (i == iterations - 1)
          {
            cur_time = last_interval;
          }
          else
          {  
            cur_time = close_check_interval;
          }
          AQjmsOracleDebug.println("AQjmsConsumer.dequeue: wt_time: " + cur_time);
    
          if (use_ociaq_lib)
          {
            AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "Calling Native Deq-2");
            AQjmsOracleDebug.println("Context: " + oci_context);
             if (consumer_name != null)
               consumer_name = consumer_name.toUpperCase();
             AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", 
               "msg_dequeue_mode: " + dequeue_mode);
             AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", 
               "consumer_name: " + consumer_name);
             msg = ocideq(q_name, consumer_name, payload_type,
                          jms_message, navigation, dequeue_mode, 
                          corr_id, deq_cond, deq_msgid, visibility, 
                          cur_time, xml_receive, oci_params, 
                          oci_context, transfxm, jms_sess); 
          }
          else // Use JDBC Driver
          {
            deq_stmt.setLong(8, cur_time);
            rs = deq_stmt.executeQuery();
          }
        }
        catch(SQLException e)
        {
          AQjmsOracleDebug.println("SQL excpetion-2:" +e.getErrorCode());
          // Retry happens only while slices remain, so with 3 slices the codes are retried after
          // slices 1 and 2, while after slice 3 the outer catch turns them into a null result.
          if (i<iterations-1 && 
             (e.getErrorCode() == 25228 || e.getErrorCode() == 25263))
          {
            repeat = true;
            // The result set of the failed attempt is closed before the next slice; errors from
            // that close are ignored.
            try {if (rs != null) rs.close();} catch (Exception ex) {};
          }
          else
            throw e;
        }
        AQjmsOracleDebug.println("Checking if session is closed: " + "retry: "  + repeat);
        // This check runs after every slice, including one that returned a message; a close seen
        // here returns null without building or committing the message.
        if (jms_sess.isSessionClosed() || close_in_progress)
        {
          AQjmsOracleDebug.println("Session closed: return");
          if (deq_stmt != null)
            jms_sess.destroyStmt(deq_stmt);
          return null;
        }
        // Without a retry (a message arrived, or a native call returned) the loop ends and the
        // result is processed below.
        if (!repeat)
          break;

        }
      }
      else
      {
        // Unbounded wait: the same close-check slice is repeated for as long as the database
        // reports one of the two codes; any other SQLException is traced and rethrown to the outer
        // catch.
        boolean repeat;
        do {
          repeat = false;
          try 
          {
            long cur_time = close_check_interval;
            AQjmsOracleDebug.println("AQjmsConsumer.dequeue: wt_time: " + cur_time);
      
            if (use_ociaq_lib)
            {
              AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "Calling Native Deq-1");
               if (consumer_name != null)
                 consumer_name = consumer_name.toUpperCase();
               msg = ocideq(q_name, consumer_name, payload_type,
                          jms_message, navigation, dequeue_mode, 
                            corr_id, deq_cond, deq_msgid, visibility, 
                            cur_time, xml_receive, oci_params,
                            oci_context, transfxm, jms_sess); 
            }
            else
            {
              deq_stmt.setLong(8, cur_time);
              rs = deq_stmt.executeQuery();
            }
          }
          catch(SQLException e)
          {
            AQjmsOracleDebug.println("SQL excpetion-1:" +e.getErrorCode());
            if (e.getErrorCode() == 25228 || e.getErrorCode() == 25263)
            {
              repeat = true;
              try {if (rs != null) rs.close();} catch (Exception ex) {};
            }
            else
            {
              AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.dequeue-sqlex", e);
              throw e;
            }
          }
          AQjmsOracleDebug.println("Checking if session is closed: " + 
                                  "retry: "  + repeat);
          if (jms_sess.isSessionClosed() || close_in_progress)
          {
            AQjmsOracleDebug.println("Session closed: return");
            if (deq_stmt != null)
              jms_sess.destroyStmt(deq_stmt);
            return null;
          }
        }
        while (repeat);
      }
    
        // Mode 4, used by receiveNoData, builds no message: it commits unless no_commit, drops the
        // statement when caching is off and returns null.
        if (dequeue_mode == 4)
        {
          AQjmsOracleDebug.trace(4, "AQjmsConsumer.dequeue", "exit-1");
          if (!no_commit)
            doCommit(jms_sess);
          if (!jms_sess.isDeqStmtCachingEnabled()
               && deq_stmt != null)
              jms_sess.destroyStmt(deq_stmt);
          return null;  // No message returned
        }
        else if (msg == null)
        {
          // create empty bytes message 
          AQjmsOracleDebug.trace(1, "AQjmsConsumer.dequeue", 
                                 "faking empty bytes message");
          // On the JDBC path msg is still null here, and every payload branch below replaces this
          // placeholder; on the native path a null result reaches the caller as an empty bytes
          // message.
          msg = (AQjmsMessage)jms_sess.createBytesMessage();
        }

        int attempts;
        // The native routine returns a built message, so only the JDBC path needs the conversion
        // and header copying that follow.
        if (use_ociaq_lib)
        {
          attempts = msg.getAttempts();
        }
        else
        {
      // The payload in slot 25 is read with the factory chosen earlier, and the _C data object is
      // wrapped in the matching message class; text messages also get the connection.
      if (p_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE"))
      {
        AQjmsTextMessage_C textData = (AQjmsTextMessage_C)deq_stmt.getORAData(25, (ORADataFactory)factory);
        msg = new AQjmsTextMessage(jms_sess, textData, (OracleConnection)con);
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "text_message retrieved");
      }
      else if (p_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE"))
      {
        AQjmsBytesMessage_C bytesData = (AQjmsBytesMessage_C)deq_stmt.getORAData(25, (ORADataFactory)factory);
        msg = new AQjmsBytesMessage(jms_sess, bytesData);
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "bytes_message retrieved");
      }
      else if (p_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE"))
      {
        AQjmsMapMessage_C mapData = (AQjmsMapMessage_C)deq_stmt.getORAData(25, (ORADataFactory)factory);
        msg = new AQjmsMapMessage(jms_sess, mapData);
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "map_message retrieved");
      }
      else if (p_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE"))
      {
        AQjmsObjectMessage_C objectData = (AQjmsObjectMessage_C)deq_stmt.getORAData(25, (ORADataFactory)factory);
        msg = new AQjmsObjectMessage(jms_sess, objectData, xml_receive);
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "object_message retrieved");
      }
      else if (p_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
      {
       AQjmsStreamMessage_C streamData = (AQjmsStreamMessage_C)deq_stmt.getORAData(25, (ORADataFactory)factory);
        msg = new AQjmsStreamMessage(jms_sess, streamData);
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "stream_message retrieved");
      }
      else if (p_type.equalsIgnoreCase("SYS.ANYDATA"))
      {
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "before receiving anydata message");

        // For ANYDATA the embedded object is read; the JMS classes put in the type map by the
        // constructor become JMS messages, any other ORAData becomes an ADT message, and a
        // non-ORAData or null object raises 224.
        anydata = deq_stmt.getAnyDataEmbeddedObject(25);

        if (anydata instanceof ORAData)
        {
          if (anydata instanceof AQjmsTextMessage_C)
          {
            AQjmsTextMessage_C textData = (AQjmsTextMessage_C)anydata;
            AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "text_message retrieved from anydata");
            msg = new AQjmsTextMessage(jms_sess, textData, (OracleConnection)con);
            is_anydata_jms_message = true;
          }
          else if (anydata instanceof AQjmsBytesMessage_C)
          {
            AQjmsBytesMessage_C bytesData = (AQjmsBytesMessage_C)anydata;
            AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "bytes_message retrieved from anydata");
            msg = new AQjmsBytesMessage(jms_sess, bytesData);
            is_anydata_jms_message = true;
          }
          else if (anydata instanceof AQjmsMapMessage_C)
          {
            AQjmsMapMessage_C mapData = (AQjmsMapMessage_C)anydata;
            AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "map_message retrieved from anydata");
            msg = new AQjmsMapMessage(jms_sess, mapData);
            is_anydata_jms_message = true;
          }
          else if (anydata instanceof AQjmsObjectMessage_C)
          {
            AQjmsObjectMessage_C objectData = (AQjmsObjectMessage_C)anydata;
            AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "object_message retrieved from anydata");
            msg = new AQjmsObjectMessage(jms_sess, objectData, xml_receive);
            is_anydata_jms_message = true;
          }
          else if (anydata instanceof AQjmsStreamMessage_C)
          {
            AQjmsStreamMessage_C streamData = (AQjmsStreamMessage_C)anydata;
            AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "stream_message retrieved from anydata");
            msg = new AQjmsStreamMessage(jms_sess, streamData);
            is_anydata_jms_message = true;
          }
          else 
          { // Incase we are receiving out own type, we shd map to a adtmessage
            ORAData od = (ORAData)anydata;
            msg = new AQjmsAdtMessage(od);
            is_anydata_jms_message =  false;
          }
        }
        else 
        {
          AQjmsOracleDebug.trace(3, "AQjmsConsumer.dequeue", "anydata-invalid obj");
          if (anydata != null)
            AQjmsOracleDebug.trace(3, "AQjmsConsumer.dequeue", "anydata-invalid obj class:" + anydata.getClass().getName());
          AQjmsError.throwEx(224);
        }
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "AnyData AdtMessage retrieved");
      }
      else if (factory instanceof CustomDatumFactory)
      {
        cData = deq_stmt.getCustomDatum(25, (CustomDatumFactory)factory);
        msg = new AQjmsAdtMessage(cData);

        AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "adt_message retrieved");
      }
      else 
      { 
        // assume object supports ORAData interface
        adtData = deq_stmt.getORAData(25, (ORADataFactory)factory);
        msg = new AQjmsAdtMessage(adtData);
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "adt_message retrieved");
      }
      // The header comes from the output slots; slot 9 becomes JMSTimestamp in milliseconds and is
      // used later to turn expiration into an absolute time.
      Date deq_time = deq_stmt.getTimestamp(9);

      msg.setJMSTimestamp(deq_time.getTime());
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "enq_time: " +      
                                       deq_time);
      
      int msg_state = deq_stmt.getInt(10);
      msg.setMessageState(msg_state);

      byte[] msg_id = deq_stmt.getBytes(11);
      msg.setJMSMessageID(msg_id);
      msg.setJMSCorrelationID(deq_stmt.getString(12));
      intt = deq_stmt.getInt(13);
      msg.setJMSPriority(intt);
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue",
        "msg_id: " + RepConversion.bArray2String(msg_id) +
        " corrid: "+ deq_stmt.getString(12) +
        " priority: " + deq_stmt.getInt(13));

      intt = deq_stmt.getInt(14);
      msg.setDelay(intt);
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue","msg_delay(secs): "+intt);
      // Expiration is still in seconds here; it is converted to an absolute time after the
      // property handling.
      long exp = deq_stmt.getLong(15);
      msg.setJMSExpiration(exp);
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue",
        "exptime(secs): "+exp);
      attempts = deq_stmt.getInt(16);
      msg.setAttempts(attempts);
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue",
        "attempts: "+attempts);
      msg.setExceptionQueue(deq_stmt.getString(17));
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue",
        "excp_q: "+deq_stmt.getString(17));
      // A sender agent is attached only when slot 19 holds a non-empty name.
      String sender = deq_stmt.getString(19);
      if (sender != null && !sender.equals(""))
      {
        AQjmsAgent sender_id = new AQjmsAgent();
        sender_id.setName(sender);
        sender_id.setAddress(deq_stmt.getString(20));
        sender_id.setProtocol(deq_stmt.getInt(21));
        msg.setSenderID(sender_id);
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue",
          "Sender"+sender_id);
      }
      msg.setOriginalMessageId(deq_stmt.getBytes(22));
      // is 8.2 only
      if (jms_sess.is82compatible())
      {
        // On 8.2-compatible sessions the signature comes back in slot 28 and is built with the
        // AQSignature factory.
        msg.setSignature((AQjmsSignature)deq_stmt.getORAData(28, AQSignature.getFactory()));
      }
    }
    // In J2EE-compliant mode a JMS body message's priority is rescaled with toJMSPriority on both
    // paths.
    if (msg.isJMSBody() && AQjmsConstants.isJ2eeCompliant() )
    {
      msg.setJMSPriority(AQjmsMessage.toJMSPriority(msg.getJMSPriority()));
    }

    // Anydata can at times contain generic message

		AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "after receive- anyd_jms "+is_anydata_jms_message);
    // By Java precedence this reads (no user factory and no ANYDATA object) or an ANYDATA object
    // holding a JMS message; only those get a property table, while ADT messages keep prop_table
    // null.
    if (cd_factory == null && od_factory==null && anydata==null || is_anydata_jms_message)
    {
			AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "after receive-0 "+msg);

      msg_header = msg.getMessageHeaderExt();
			AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "after receive-1");
      p_list = msg_header.getProperties();
			AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue", "after receive-2");

      // A message without a property list still gets an empty table, so property lookups on it
      // find nothing.
      if (p_list == null)
        prop_table = new Hashtable();
      else
        prop_table = AQjmsMessage.convertPropertyListToHashtable(p_list);
      msg.setPropertiesHashtable(prop_table);
    }
    
    // When the JMS_OracleHeaderOnly property is present the message is copied into a plain
    // AQjmsMessage marked header-only, and that copy is what the caller receives.
    if (prop_table != null && prop_table.get("JMS_OracleHeaderOnly") != null)
    {
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue"," Header only, Copying to generic msg");
      AQjmsMessage header_msg = new AQjmsMessage(msg);

      header_msg.setHeaderOnly();
      msg = header_msg;
    }
    if (prop_table != null && prop_table.get("JMS_OracleDeliveryMode") != null)
    {
      // The delivery mode is parsed as a decimal integer; a non-numeric value throws
      // NumberFormatException, which the outer catch rethrows with code 120.
      msg.setJMSDeliveryMode(Integer.parseInt(msg.getStringProperty("JMS_OracleDeliveryMode")));
    }
    // A relative expiration in seconds becomes an absolute millisecond time: 60 seconds with a
    // timestamp of 1,000,000 gives 1,060,000. Zero or less becomes 0, meaning no expiry.
    if (msg.getJMSExpiration() <= 0)
    {
      msg.setJMSExpiration(0);
    }
    else
    {
      msg.setJMSExpiration(msg.getJMSExpiration()*1000+msg.getJMSTimestamp());
    }
    
    dt = new Date();
    msg.setReceiveTime(dt.getTime());
      
    // A message counts as redelivered once the database reports one or more earlier attempts.
    if (attempts > 0)
      msg.setJMSRedelivered(true);
    else
      msg.setJMSRedelivered(false);
    AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue",
      "recv_time: " + dt);
    AQjmsOracleDebug.trace(5, "AQjmsConsumer.dequeue",
      "enq_time: " + msg.getJMSTimestamp() + "  " +
      new java.sql.Date(msg.getJMSTimestamp()));

    // Properties and body are made read-only, and the destination is the one dequeued from, not
    // one stored in the message.
    msg.setPropReadOnly(true);
    msg.setAccessMode(AQjmsConstants.READONLY);
    msg.setJMSDestination(dest);
    // The listener paths pass no_commit true and commit only after onMessage returns.
    if (!no_commit)
    {
      doCommit(jms_sess);
    }
    if (!jms_sess.isDeqStmtCachingEnabled()
         && deq_stmt != null)
       jms_sess.destroyStmt(deq_stmt);
    }
    catch (SQLException ex)
    {
      // The statement is destroyed on failure, and codes 25228 and 25263 outside mode 4 become a
      // null return. With mode 4, and for any other code, the error is rethrown as 120.
      jms_sess.destroyStmt(deq_stmt);
      if (((ex.getErrorCode() == 25228) || (ex.getErrorCode() == 25263)) 
             && dequeue_mode != 4)
      {
        msg = null;
      }
      else
      {
        AQjmsError.throwEx(120, ex);
      }
    }
    catch (Exception e)
    {
      // Any non-SQL failure, including errors raised during conversion, is wrapped with code 120
      // after the statement is destroyed.
      jms_sess.destroyStmt(deq_stmt);
      AQjmsOracleDebug.traceEx(3, "AQjmsConsumer.dequeue-ex3", e);
      AQjmsError.throwEx(120, e);
    }
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.dequeue", "exit-2");
    return(msg);
  }



  /**
   * Sets the volatile flag before taking the lock in closeConsumerResources, so a dequeue waiting
   * in another thread sees it after its current slice and returns null; close then waits for that
   * dequeue to release the lock.
   */
  public void close() throws JMSException 
  {
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.close", "entry");
    if (!isConsumerClosed()) 
    {
      // mark as closed first.
      close_in_progress = true;
      AQjmsConnection conn = jms_sess.getJmsConnection();
      closeConsumerResources(conn);
    }
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.close", "exit");
  }

  /**
   * Called while the session closes; it skips the closed check because closeConsumerResources
   * returns early once jms_sess is null.
   */
  void closeFromSession(AQjmsConnection conn)
  {
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.closeFromSession", "entry");
    close_in_progress = true;
    closeConsumerResources(conn);
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.closeFromSession", "exit");
  }

  /**
   * Releases in order: dequeue statement, session membership, notification registration and
   * event-listener entry (errors ignored), then the durable subscriber entry in J2EE mode.
   * Clearing jms_sess last makes isConsumerClosed true even if the flag were reset.
   */
  synchronized void closeConsumerResources(AQjmsConnection conn)
  {
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.closeConsumerResources", "entry");

    if (jms_sess == null)
    {
      AQjmsOracleDebug.trace(4, "AQjmsConsumer.close", "exit-1");
      return;
    }
    jms_sess.destroyStmt(deq_stmt);
    this.jms_sess.removeConsumer(this);
    AQjmsOracleDebug.trace(5, "AQjmsConsumer.close", "deq_stmt closed");
    try 
    {
      AQjmsOracleDebug.trace(5, "AQjmsConsumer.close", "deleting listener info");
      if (evtListener != null)
      {
        // Unregistration happens only when a listener is still set, matching the condition under
        // which setMessageListener registered.
        if (listener != null)
        {
          AQjmsOracleDebug.println("there was a listener");
          unregister(evtListener.getPort(), conn);
        }
        evtListener.removeConsumer(this);
      }
    }
    catch (Exception e)
    {
    /* Ignore close errors */
    }
    /* For durable subscribers, deactivate in internal map */
    if (    AQjmsConstants.isJ2eeCompliant()
         && cons_name != null 
         && !cons_name.equals("")
         && ClientID != null
       )
    {
      if (AQjmsClientSubscriberMap.deactivateClientSubscriber(ClientID, cons_name))
      {
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.close",
                            "deactivate subscriber " + cons_name + " success.");
      }
      else
      {
        AQjmsOracleDebug.trace(5, "AQjmsConsumer.close",
                            "deactivate subscriber, " + cons_name + " not found.");
      }
    }
    evtListener = null;
    listener = null;
    selector = null;
    cons_dest = null;
    cd_factory = null;
    od_factory = null;
    jms_sess = null;
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.close", "exit-2");
  }

  /**
   * Only a queue consumer can return its destination here; a topic consumer raises 107.
   */
  public synchronized Queue getQueue() throws JMSException
  {
    checkConsumerClosed();
    if (dest_type == AQjmsConstants.QUEUE)
      return cons_dest;
    AQjmsError.throwEx(107, "TopicSubscriber");
    return null;
  }
  /**
   * Only a topic consumer can return its destination here; a queue consumer raises 107.
   */
  public synchronized Topic getTopic() throws JMSException
  {
    checkConsumerClosed();
    if (dest_type == AQjmsConstants.TOPIC)
      return cons_dest;
    AQjmsError.throwEx(107, "QueueReceiver");
    return null;
  }
  public synchronized boolean getNoLocal() throws JMSException
  {
    checkConsumerClosed();
    return nolocal;
  }
  
  public synchronized int getNavigationMode() throws JMSException
  {
    checkConsumerClosed();
    return navig_mode;
  }
  
  /**
   * Accepts 1, 2 or 3 and raises 128 otherwise; the new value applies from the next receive that
   * is not the first.
   */
  public synchronized void setNavigationMode(int mode) throws JMSException
  {
    checkConsumerClosed();
    if (mode ==  3 ||
        mode ==  1 ||
        mode ==  2)
      navig_mode = mode;
    else
      AQjmsError.throwEx(128);
    AQjmsOracleDebug.trace(5, "AQjmsConsumer.setNavigationMode","navig_mode: "+mode);
  }

  /**
   * Read by the next dequeue, both to type the payload slot and, on 8.2-compatible sessions, to
   * bind slot 29.
   */
  public synchronized void setTransformation(String transfxm)
  {
    this.transfxm = transfxm;
  }
  
  public synchronized String getTransformation()
  {
    return transfxm;
  }
  
  
  
  /**
   * Blocks until a message has been removed without returning it.
   */
  public synchronized void receiveNoData() throws JMSException 
  {
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receiveNoData-1", "entry");
    receiveNoData(AQjmsConstants.WAIT_FOREVER);
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receiveNoData-1", "exit");
  }
  
  
  /**
   * Removes one message without building it, using mode 4. Unlike receiveFromAQ it raises 113 when
   * the connection is not started and does not check for a session listener; it shares
   * first_receive with the other receive methods.
   */
  public synchronized void receiveNoData(long timeout) throws JMSException 
  {
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receiveNoData-2", "entry");
    AQjmsOracleDebug.trace(5, "AQjmsConsumer.receiveNoData", "timeout: " + timeout);
    checkConsumerClosed();
    AQjmsConnection conn = jms_sess.getJmsConnection();
    if (!conn.isConnectionStarted())
      AQjmsError.throwEx(113);           

    int firstmsg;
    if (first_receive)
    {
      firstmsg = 1;
      first_receive = false;
    }
    else
    {
      firstmsg = navig_mode;
    }
    
    if (dest_type == AQjmsConstants.QUEUE)
    {
      dequeue(cons_dest, timeout, null, firstmsg,
              4, null, false);
    }
    else if (dest_type == AQjmsConstants.TOPIC)
    {
      dequeue(cons_dest, timeout, cons_name, firstmsg,
              4, null, false);
    }
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receiveNoData-2", "exit");
  }
  
  /**
   * Blocks with dequeue mode 5.
   */
  public Message receiveSignature() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receiveSignature-1", "entry");
    return receiveSignature(AQjmsConstants.WAIT_FOREVER);
  }
  
  /**
   * Like receiveNoData but with mode 5, and it returns the message dequeue builds.
   */
  public synchronized Message receiveSignature(long timeout) throws JMSException
  {
    Message  ret_val = null;
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receiveSignature-2", "entry");
    AQjmsOracleDebug.trace(5, "AQjmsConsumer.receiveSignature-2", "timeout: " + timeout);
    checkConsumerClosed();
    AQjmsConnection conn = jms_sess.getJmsConnection();
    if (!conn.isConnectionStarted())
      AQjmsError.throwEx(113);
    
    int firstmsg;
    if (first_receive)
    {
      firstmsg = 1;
      first_receive = false;
    }
    else
    {
      firstmsg = navig_mode;
    }
    
    if (dest_type == AQjmsConstants.QUEUE)
    {
      ret_val = dequeue(cons_dest, timeout, null, firstmsg,
                        5, null, false);
    }
    else if (dest_type == AQjmsConstants.TOPIC)
    {
      ret_val = dequeue(cons_dest, timeout, cons_name, firstmsg,
                        5, null, false);
    }
    AQjmsOracleDebug.trace(4, "AQjmsConsumer.receiveSignature-2", "exit");
    return ret_val;
  }
  
  /**
   * Closed means a close has begun or has finished clearing the session.
   */
  boolean isConsumerClosed() 
  {
    return (close_in_progress || jms_sess==null);
  }
  /**
   * Every public accessor calls this first, so a closed consumer raises 115 as an illegal-state
   * error.
   */
  void checkConsumerClosed() throws JMSException 
  {
    if (isConsumerClosed())
      AQjmsError.throwIllegalStateEx(115, null);
  }
  /**
   * Sets deq_mode to 2 when lock is true and to 1 otherwise, then receives; the mode stays set, so
   * later receive calls on this consumer use it too.
   */
  public Message browse(long timeout, boolean lock) throws JMSException
  { 
    if (timeout == 0)
    {
      timeout = AQjmsConstants.WAIT_FOREVER;
    }
    if (lock)
      deq_mode = 2;
    else
      deq_mode = 1;
    return receiveFromAQ(timeout);
  }
  public Message browseNoWait(boolean lock) throws JMSException
  { 
    if (lock)
      deq_mode = 2;
    else
      deq_mode = 1;
    return receiveFromAQ(AQjmsConstants.WAIT_NONE);
  }
   
  /**
   * Resolves a transformation name to its target type. The name is split at the first dot after
   * index 0, so "APP.TOXML" gives schema "APP" and name "TOXML", while a name without a dot uses
   * the connection's user as schema. Results are cached in the destination's table under
   * "schema.name"; a miss calls a stored procedure and caches a non-null answer.
   */
  String getTransfxmDest(AQjmsDestination dest, String fxm) throws JMSException
  {
    Hashtable trans_table = dest.getTransTable();
     String dest_type = null; 
     String objname = null; 
     String objschema = null; 
     OracleCallableStatement stmt = null; 
    Connection conn = null; 
 
    // split schema and name of the transformation 
    int dot_index = fxm.indexOf(".", 1); 
    // A leading dot is not a separator: ".X" finds no dot and is taken whole as the name.
    AQjmsOracleDebug.trace(3, "AQjmsSession.getTransfxmDest", 
                    "enter:"+fxm); 
    // get the connection 
    try 
    { 
    conn = jms_sess.getDBConnection(); 
    } catch (Exception e) 
    { 
    AQjmsError.throwEx(112); // get DB connection 
    }  
    

    try 
    { 

    /* get transformation details */ 
  if (dot_index == -1) 
  { 
    objschema = ((OracleConnection)conn).getUserName(); 
    objname = fxm; 
  } 
  else 
  {        
    objschema = fxm.substring(0, dot_index); 
    objname = fxm.substring(dot_index + 1); 
  } 
    AQjmsOracleDebug.trace(3, "AQjmsSession.getTransfxmDest", 
                           "schema" + objschema + " name: "+ objname); 
  /* look for transformation in trans_table cache */ 
  dest_type = (String)trans_table.get(objschema+"."+objname); 
  // A cached type returns at once without preparing a statement.
  if (dest_type != null) { 
            AQjmsOracleDebug.trace(3, "AQjmsSession.getTransfxmDest", 
                           "dest_type cached:"+dest_type); 
      return dest_type; 
  } 


	stmt = (OracleCallableStatement)conn.prepareCall 
	("begin dbms_aqjms.aq$_get_trans_type(?, ?, ?, ?);end;"); 
	stmt.setString(1, objschema); 
	stmt.setString(2, objname); 
	stmt.registerOutParameter(3, oracle.jdbc.OracleTypes.VARCHAR); 
	stmt.registerOutParameter(4, oracle.jdbc.OracleTypes.VARCHAR); 
	stmt.executeQuery(); 
	stmt.getString(3); 
    dest_type = stmt.getString(4); 
    AQjmsOracleDebug.trace(3, "AQjmsSession.getTransfxmDest", 
                           "dest_type:"+dest_type); 
	
	  } catch (SQLException e) 
	  { 
	    AQjmsOracleDebug.traceEx(3, "AQjmsSession.getTransfxmDest ex", e); 
	    // On a SQL failure the statement is closed, ignoring close errors, and 120 is raised.
	    try { stmt.close(); } catch (Exception ex) {};
	    AQjmsError.throwEx(120, e);
	  } 


 
    try 
    { 
      stmt.close(); 
      stmt = null; 
    }  
    catch (Exception e) 
    { 
    }; 
 
    // Null results are not cached, so an unknown transformation is looked up again on every call.
    if (dest_type != null) 
   trans_table.put(objschema+"."+objname, dest_type); 
 
    return dest_type; 
  } 


  /**
   * Only traces; resources are released by close, not here.
   */
  public void finalize()
  {
    AQjmsOracleDebug.println("AQjmsConsumer.finalize");
  }

   /*-------------------------------------------------------------------
    Section: Data Members
   -------------------------------------------------------------------*/
  
  AQjmsSession jms_sess;
  /**
   * purgeSeen replaces the selector for a moment and restores it; close sets it to null.
   */
  AQjmsSelector selector;
  MessageListener listener;
  AQjmsDestination cons_dest;
  int dest_type;
  /**
   * Set by the constructor and overwritten by browse and browseNoWait; receiveFromAQ passes it to
   * dequeue.
   */
  int deq_mode;
  int navig_mode;
  int visibility;
  String cons_name;
  /**
   * True until the first receive, which then uses navigation 1 instead of navig_mode.
   */
  boolean first_receive;
  boolean nolocal;
  boolean xml_receive;
  CustomDatumFactory cd_factory;
  ORADataFactory od_factory;
  /**
   * Volatile because a dequeue waiting in one thread reads it between slices while close sets it
   * from another.
   */
  volatile boolean close_in_progress;

  /**
   * Created on the first setMessageListener with a listener and cleared by closeConsumerResources.
   */
  private AQjmsEventListener evtListener;
  /**
   * May be a session-cached statement; it is destroyed after each dequeue when caching is
   * disabled, on every failure and on close.
   */
  private OracleCallableStatement deq_stmt;
  private String transfxm;
  private String ClientID;

}
