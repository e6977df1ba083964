/*
 * Implements both the JMS queue session and the JMS topic session over one JDBC database
 * connection. JMS calls become calls on AQ PL/SQL procedures and on the AQ administration API.
 * Every producer, consumer and browser the session creates is kept in a hashtable, so that close()
 * and the session-wide MessageListener can reach all of them. Durable subscribers are added,
 * altered, checked and removed through cached callable statements whose parameter list depends on
 * the database version read at construction. The connection is either the JMS connection's own or
 * a pooled one owned by this session. Almost every public call first goes through
 * checkSessionStarted, which treats a closed connection as a closed session.
 */
package oracle.jms;

import java.io.Serializable;
import java.net.InetAddress;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import oracle.AQ.AQDriverManager;
import oracle.AQ.AQException;
import oracle.AQ.AQOracleAdmin;
import oracle.AQ.AQOracleAgent;
import oracle.AQ.AQOracleQueue;
import oracle.AQ.AQOracleQueueTable;
import oracle.AQ.AQOracleSession;
import oracle.AQ.AQQueueTable;
import oracle.AQ.AQQueueTableProperty;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.internal.OracleConnection;
import oracle.sql.CustomDatum;
import oracle.sql.ORAData;

/**
 * Nearly every public method is synchronized on the session, so the hashtables, cached statements
 * and subscription maps are changed by only one thread at a time. close() and getMessageListener()
 * do not take the lock.
 */
public class AQjmsSession implements QueueSession, TopicSession
{
  AQjmsConnection            jms_conn;         //JmsConnection of this Session
  int                        ack_mode;         //AcknowledgementMode
  int                        sess_type;        //Type = Queue/Topic
  boolean                    transacted;       //Session has been transacted
  /**
   * Cached statements for removing, adding, altering, binding, unbinding and checking subscribers.
   * Each is prepared on first use and has its parameters cleared on later uses. After an
   * SQLException it is closed and set to null, so the next call prepares it again.
   */
  private CallableStatement  rems_stmt;
  private CallableStatement  adds_stmt;
  private CallableStatement  alts_stmt;
  private CallableStatement  bind_stmt;
  private CallableStatement  ubnd_stmt;
  private CallableStatement  chks_stmt;
  /**
   * The producer and consumer tables map each object to itself and act as sets. Removal is by
   * identity through removeProducer and removeConsumer.
   */
  private Hashtable          prod_list;        //ProducerList
  private Hashtable          cons_list;        //ConsumerList
  /**
   * Browser tables map each browser to the complete name of its destination. closeSessionResources
   * walks the keys to close the browsers, and closeQueueBrowser and closeTopicBrowser remove
   * entries.
   */
  private Hashtable          qbrowser_list;    //QueueBrowserList
  private Hashtable          tbrowser_list;    //TopicBrowserList
  /**
   * close() sets this flag before it takes the session lock. Because the field is volatile,
   * isSessionClosed on any other thread sees it at once, even while the cleanup is still waiting
   * for the monitor.
   */
  private volatile boolean   close_in_progress;
  /**
   * The session-wide listener. While it is set, createReceiver, createDurableSubscriber and
   * createTopicReceiver refuse new consumers, and notifySession delivers to every consumer in
   * cons_list.
   */
  private MessageListener    privileged_listener;

  /**
   * The OCI handles are parsed from the connection's DB access properties. oci_aq_cntxt is the
   * context returned by ociinit. Zero means no OCI context exists, and closeSessionResources frees
   * the context only when it is nonzero.
   */
  long              oci_env_handle;
        long              oci_err_handle;
        long              oci_svc_handle;
        long              oci_aq_cntxt;

  /**
   * dbversion is compared with 8200 by is82compatible and with 9200 by is92compatible. Those
   * checks pick the PL/SQL parameter list of every cached statement.
   */
  short                      dbversion;

  /**
   * Enqueue, register, unregister and dequeue statements, one field per kind. Each is prepared
   * lazily by its get method on db_conn and is closed and set to null only through destroyStmt.
   */
  OracleCallableStatement    st_text  = null;
  OracleCallableStatement    st_bytes = null;
  OracleCallableStatement    st_map = null;
  OracleCallableStatement    st_stream = null;
  OracleCallableStatement    st_object = null;
  OracleCallableStatement    st_adt   = null;
  OracleCallableStatement    st_adt_rep = null;
  OracleCallableStatement    reg_stmt = null;
  OracleCallableStatement    unreg_stmt = null;
  OracleCallableStatement    deq_stmt = null;
      
  /**
   * The session's own pooled connection, or a copy of the JMS connection's shared connection when
   * there is no pool. getDBConnection uses this field only in the pool case.
   */
  Connection                 db_conn = null;
  /**
   * The dequeue statement caching flag is only stored and read here, through
   * isDeqStmtCachingEnabled and setDeqStmtCachingFlag.
   */
  boolean                    cache_deq_stmt = false;

  /**
   * A static flag, so the client library is loaded at most once per class loader, across all
   * sessions.
   */
  static boolean             loaded_library = false;
  
  /**
   * m_ndsubs maps each subscriber made by createSubscriber to its generated name, so
   * removeConsumer can unsubscribe it. m_subt maps a subscription name to its topic, so
   * unsubscribe(name) can find the topic.
   */
  private Hashtable m_ndsubs = new Hashtable();
  private Hashtable m_subt   = new Hashtable();

  /**
   * The interval in seconds; setCloseCheckInterval rejects values below MIN_CLOSE_CHK_INTERVAL.
   */
  int cl_check_interval = AQjmsConstants.DEFAULT_CLOSE_CHK_INTERVAL;

  //------------------------------------------------------------------
  //			        Constructor
  //------------------------------------------------------------------
  AQjmsSession( AQjmsConnection jms_conn, int ack_mode,
                boolean transacted, int sess_type )
      throws JMSException
  {
      this.jms_conn = jms_conn;
      this.ack_mode = ack_mode;
      this.transacted = transacted;

      // Without a pool the session shares the JMS connection's database connection and version.
      // With a pool it takes its own connection, turns auto-commit off so commit and rollback
      // control the work, and reads the version from that connection. Any SQLException is traced
      // and wrapped.
      if( !jms_conn.created_pool && jms_conn.cpool == null )
      {
        this.db_conn = jms_conn.db_conn;
        this.dbversion = jms_conn.dbversion;
      }
      else
      {
        try
        {
          this.db_conn = jms_conn.cpool.getConnection();
          this.db_conn.setAutoCommit(false);
          this.dbversion = ((OracleConnection)this.db_conn).getVersionNumber();
        }
        catch( SQLException sql_ex )
        {
          AQjmsOracleDebug.traceEx( 3, "AQjmsSession constructor", sql_ex );
          throw new AQjmsException( sql_ex );
        }
      }
      AQjmsOracleDebug.trace( 5, "AQjmsSession.constructor",
                      "dbversion="+dbversion );

      // All subscriber statements start as null so that their first use prepares them with the
      // parameter list that matches dbversion.
      this.rems_stmt = null;
      this.adds_stmt = null;
      this.alts_stmt = null;
      this.bind_stmt = null;
      this.ubnd_stmt = null;
      this.chks_stmt = null;

      // 10 = queue session, 20 = topic session
      if (sess_type != AQjmsConstants.QUEUE && 
          sess_type != AQjmsConstants.TOPIC    )
      {
        AQjmsOracleDebug.trace(1, "AQjmsSession.constructor1",
                               "Invalid type - not a Queue or Topic");
        // The type must be the queue constant or the topic constant. Any other value is reported
        // as error 122.
        AQjmsError.throwEx( 122, "invalid type" );
      }
      else
        this.sess_type    = sess_type;
      // Empty tables are made per session, so producers and consumers are never shared between
      // sessions.
      this.prod_list    = new Hashtable();
      this.cons_list    = new Hashtable();
      this.qbrowser_list = new Hashtable();
      this.tbrowser_list = new Hashtable();
      this.close_in_progress = false;
      this.privileged_listener = null;
      this.cache_deq_stmt = false;

      /*Check if OCI is present. If so we should make an initialisation
      call to OCI. The value of the returned context should be stored.
      This value will be used for all the OCI calls that are made in
      this session.
      */
      String driver =  jms_conn.getDriver();
      // A null driver name skips OCI entirely and leaves oci_aq_cntxt at its default of zero. OCI
      // is used only for the driver names oci8 or oci, compared case-insensitively, and only when
      // AQDriverManager reports OCI AQ as enabled.
      if( driver != null )
      {
        AQjmsOracleDebug.trace(3, "AQjmsSession.constructor1",
                        "oci enabled = " + AQDriverManager.isOciAQEnabled());

        if ( (driver.equalsIgnoreCase("oci8") ||
              driver.equalsIgnoreCase("oci") )   &&
             AQDriverManager.isOciAQEnabled()
          )
        {
          /*Create a new OCI AQ context if the new connection is an OCI8
            connection
          */
          getOCIHandles( );
          AQjmsOracleDebug.trace(3, "AQjmsSession.constructor1",
                         "got oci handles ");
        }
        else
        {
          /* If thin connection, then no OCI context is intialised. */
          oci_aq_cntxt = 0;
        }

      }
  }


  /**
   * ociinit takes the environment, error and service-context handles, the trace level and a thread
   * number, and returns the AQ context. ocifrctx frees that context using the same three handles.
   */
  private native long ociinit(long[] handles, int trace_level, int tid)
   throws Exception;

  private native void ocifrctx(long[] handles, long oci_cntxt, int trace_level)
   throws Exception;


  //-----------------------------------------------------------------------
  // Create a BytesMsg
  //-----------------------------------------------------------------------
  public synchronized BytesMessage createBytesMessage() throws JMSException
  {
    BytesMessage       msg = null;


    // Every factory method checks first, so creating a message on a closed session raises error
    // 131 instead of producing an orphaned message.
    checkSessionStarted();
    msg = new AQjmsBytesMessage( this );
    AQjmsOracleDebug.trace(5, "AQjmsSession.createBytesMesage",
                  "returning bytes message" );
    return msg;
  }

  //-----------------------------------------------------------------------
  // Create a MapMsg
  //-----------------------------------------------------------------------
  public synchronized MapMessage createMapMessage() throws JMSException
  {
    MapMessage     msg = null;


    checkSessionStarted();
    msg = new AQjmsMapMessage( this );

    AQjmsOracleDebug.trace(5, "AQjmsSession.createMapMessage",
                  "returning map message" );
    return msg;
  }

  //-----------------------------------------------------------------------
  // Create a Msg with empty body
  //-----------------------------------------------------------------------
  public synchronized Message createMessage() throws JMSException
  {
    AQjmsTextMessage   msg = null; //Create a Message of type Text

    checkSessionStarted();

    msg = new AQjmsTextMessage( this );

    // Empty text body, marked as header only
    msg.setText("");
    // A plain Message is a text message whose body is set to the empty string and then marked
    // header only.
    msg.setHeaderOnly();
    AQjmsOracleDebug.trace(5, "AQjmsSession.createMessage",
                  "return message" );
    return msg;
  }

  //-----------------------------------------------------------------------
  // Create a ObjectMsg
  //-----------------------------------------------------------------------
  public synchronized ObjectMessage createObjectMessage() throws JMSException
  {
    ObjectMessage     msg = null;              // Object Message


    checkSessionStarted();



    msg = new AQjmsObjectMessage( this );

    AQjmsOracleDebug.trace(5, "AQjmsSession.createObjectMessage",
                  "return object message" );
    return msg;
  }

  //-----------------------------------------------------------------------
  // Create a ObjectMsg that contains the Object passed in
  //-----------------------------------------------------------------------
  public synchronized ObjectMessage createObjectMessage(Serializable object)
    throws JMSException
  {
    ObjectMessage     msg = null;              // Object Message


    checkSessionStarted();

    msg = new AQjmsObjectMessage( this );
    // The body is set straight after construction, so the caller receives an initialized message.
    msg.setObject( object );
    AQjmsOracleDebug.trace(5, "AQjmsSession.createObjectMessage",
                  "return initialized object message" );
    return msg;
  }

  //-----------------------------------------------------------------------
  // Create a AdtMessage
  //-----------------------------------------------------------------------
  public synchronized AdtMessage createAdtMessage() throws JMSException
  {
    // Delegates with a null payload; the caller sets the payload later.
    return createAdtMessage(null);
  }

  public synchronized AQjmsAdtMessage createAdtMessage( CustomDatum payload )
             throws JMSException
  {
      AQjmsAdtMessage    msg = null;
      checkSessionStarted();

      // Unlike the other factories, the ADT message is built from the payload alone, without a
      // reference to this session.
      msg = new AQjmsAdtMessage( payload );
      AQjmsOracleDebug.trace(5, "AQjmsSession.createAdtMessage",
                  "return adt message" );
      return msg;
  }

  //-----------------------------------------------------------------------
  // Create a Generic AdtMessage
  //-----------------------------------------------------------------------
  public synchronized AdtMessage createORAMessage() throws JMSException
  {
    return createORAMessage(null);
  }

  public synchronized AQjmsAdtMessage createORAMessage( ORAData payload )
             throws JMSException
  {
      AQjmsAdtMessage    msg = null;
      checkSessionStarted();

      // An ORAData payload goes to the same AQjmsAdtMessage class as a CustomDatum payload.
      msg = new AQjmsAdtMessage( payload );
      AQjmsOracleDebug.trace(5, "AQjmsSession.createAdtMessage",
                  "return adt message" );
      return msg;
  }

  //---------------------------------------------------------------------------------
  // Create a StreamMsg
  //---------------------------------------------------------------------------------
  public synchronized StreamMessage createStreamMessage() throws JMSException
  {
    StreamMessage      msg = null; //Create a Message of type Stream
    checkSessionStarted();
    msg = new AQjmsStreamMessage( this );

    AQjmsOracleDebug.trace(5, "AQjmsSession.createStreamMessage",
                  "return stream message" );
    return msg;
  }

  //---------------------------------------------------------------------------------
  // Create a TextMsg
  //--------------------------------------------------------------------------------
  public synchronized TextMessage createTextMessage() throws JMSException
  {
    TextMessage        msg = null; //Create a Message of type Text

    checkSessionStarted();

    msg = new AQjmsTextMessage( this );

    AQjmsOracleDebug.trace(5, "AQjmsSession.createTextMessage",
                  "return text message" );
    return msg;
  }

  //---------------------------------------------------------------------------------
  // Create a TextMessage containing string in StringBuffer
  //---------------------------------------------------------------------------------
  public synchronized TextMessage createTextMessage( StringBuffer text )
    throws JMSException
  {
    TextMessage        msg = null;             // Text Message

    checkSessionStarted();

    msg = new AQjmsTextMessage( this );

    // Initializing the Text Message
    msg.setText(text.toString());
    AQjmsOracleDebug.trace(5, "AQjmsSession.createTextMessage",
                  "return initialized text message" );
    return msg;
  }

  //-----------------------------------------------------------------------
  // Create a TextMessage containing passed string
  //-----------------------------------------------------------------------
  public synchronized TextMessage createTextMessage( String text )
    throws JMSException
  {
    TextMessage        msg = null;             // Text Message

    checkSessionStarted();

    msg = new AQjmsTextMessage( this );

    // Initializing the Text Message
    msg.setText(text);
    AQjmsOracleDebug.trace(5, "AQjmsSession.createTextMessage",
                  "return initialized text message" );
    return msg;
  }


  //---------------------------------------------------------------------------------
  // return value of Transacted
  //---------------------------------------------------------------------------------
  public synchronized boolean getTransacted() throws JMSException
  {
    // Reading these settings still requires an open session.
    checkSessionStarted();
    return transacted;
  }

  //---------------------------------------------------------------------------------
  // return value of AcknowledgeMode
  //---------------------------------------------------------------------------------
  public synchronized int getAckMode() throws JMSException
  {
    checkSessionStarted();
    return ack_mode;
  }

  //---------------------------------------------------------------------------------
  // return value of AcknowledgeMode (JMS 1.1)
  //---------------------------------------------------------------------------------
  public int getAcknowledgeMode() throws JMSException
  {
    // The JMS 1.1 name delegates, so it gets the same closed-session check and lock as getAckMode.
    return getAckMode();
  }

  //---------------------------------------------------------------------------------
  // JMS 1.1: a topic by the destination's kind; a null destination follows the
  // type (10 queue, 20 topic) of the session or producer
  //---------------------------------------------------------------------------------
  static boolean isTopic(Destination destination, int type)
  {
    // An AQjmsDestination decides for itself. A null destination follows the given type, so null
    // with type 20 is a topic and null with type 10 is a queue. Any other destination is a topic
    // only if it implements Topic.
    if (destination instanceof AQjmsDestination)
      return ((AQjmsDestination)destination).isTopic();
    return (destination == null) ? (type == AQjmsConstants.TOPIC) : (destination instanceof Topic);
  }

  //---------------------------------------------------------------------------------
  // JMS 1.1: creates a QueueSender for a queue, a TopicPublisher for a topic;
  // a null destination follows the session type
  //---------------------------------------------------------------------------------
  public javax.jms.MessageProducer createProducer( Destination destination )
        throws JMSException
  {
    // A null destination on a topic session gives a publisher with no topic, and on a queue
    // session a sender with no queue. A non-AQ destination reaches the cast and then the
    // AQjmsDestination check inside createPublisher or createSender.
    if (isTopic(destination, sess_type))
      return createPublisher( (Topic)destination );
    return createSender( (Queue)destination );
  }

  //---------------------------------------------------------------------------------
  // JMS 1.1: creates a QueueReceiver for a queue, a TopicSubscriber for a topic
  //---------------------------------------------------------------------------------
  public javax.jms.MessageConsumer createConsumer( Destination destination )
        throws JMSException
  {
    // Both shorter forms delegate with no selector and no_local set to false.
    return createConsumer( destination, null, false );
  }

  public javax.jms.MessageConsumer createConsumer( Destination destination,
                                                   String selector )
        throws JMSException
  {
    return createConsumer( destination, selector, false );
  }

  public javax.jms.MessageConsumer createConsumer( Destination destination,
                                                   String selector,
                                                   boolean no_local )
        throws JMSException
  {
    // On a queue session a null destination goes to createReceiver, which rejects it with
    // InvalidDestinationException. The selector is passed on, but no_local is used only for
    // topics.
    if (isTopic(destination, sess_type))
      return createSubscriber( (Topic)destination, selector, no_local );
    return createReceiver( (Queue)destination, selector );
  }

  //---------------------------------------------------------------------------------
  // commit the Session
  //---------------------------------------------------------------------------------
  public synchronized void commit() throws JMSException
  {
    Connection    conn = null;


    checkSessionStarted();

    // Only a transacted session may commit; otherwise IllegalStateException 227 is raised. The
    // commit applies to whichever connection getDBConnection returns, which is the JMS
    // connection's own connection when there is no pool.
    if ( !transacted)
    {
      AQjmsError.throwIllegalStateEx( 227, null);
    }

    conn = getDBConnection();

    try
    {
      conn.commit();
    }
    catch( SQLException sql_ex )
    {
      throw new AQjmsException(sql_ex);
    }
  }

  //---------------------------------------------------------------------------------
  // rollback the Session
  //---------------------------------------------------------------------------------
  public synchronized void rollback() throws JMSException
  {
    Connection  conn = null;


    checkSessionStarted();


    if ( !transacted)
    {
      AQjmsError.throwIllegalStateEx( 228, null);
    }

    conn = getDBConnection();

    try
    {
      // After the database rollback, the connection checks which events need polling, because
      // rolled-back work can change what listeners should see.
      conn.rollback();
    }
    catch( SQLException sql_ex )
    {
       throw new AQjmsException(sql_ex);
    }

    //Check events to see if polling of dbms_alert is needed
    jms_conn.eventListenerToPoll();
  }

  //---------------------------------------------------------------------------------
  // close a session
  //---------------------------------------------------------------------------------
  public void close() throws JMSException
  {
      AQjmsOracleDebug.trace( 4, "AQjmsSession.closing","session closing ..." );
      // The flag is raised before closeSessionResources waits for the session lock. Calls that
      // start after this point fail in checkSessionStarted, while calls already holding the lock
      // finish first.
      close_in_progress = true;
      closeSessionResources();
      AQjmsOracleDebug.trace( 4, "AQjmsSession.close", "session closed." );
  }

  synchronized void closeSessionResources() throws JMSException
  {
    Connection                 conn = null;
    Enumeration                enum1 = null;
    Enumeration                enum2 = null;
    Enumeration                enum3 = null;

    AQjmsConsumer              cons = null;
    AQjmsProducer              prod = null;
    AQjmsQueueBrowser          qbrowser = null;
    AQjmsTopicBrowser          tbrowser = null;

    // Repeated closes return here. jms_conn is cleared before any cleanup so that isSessionClosed
    // reports closed, and the saved reference myconn is what the rest of the cleanup uses.
    if ( jms_conn == null )
      return;

    AQjmsConnection myconn = jms_conn;
    jms_conn = null;

    // Each close is wrapped on its own, so one failing browser or producer does not stop the rest
    // of the cleanup.
    for( enum1 = qbrowser_list.keys(); enum1.hasMoreElements();  )
    {
      qbrowser = (AQjmsQueueBrowser)enum1.nextElement();
      try { qbrowser.close(); } catch( Exception ex ) {}
    }
    for( enum1 = tbrowser_list.keys(); enum1.hasMoreElements();  )
    {
      tbrowser = (AQjmsTopicBrowser)enum1.nextElement();
      try { tbrowser.close(); } catch( Exception ex ) {}
    }

    for( enum2 = prod_list.elements();
         enum2.hasMoreElements();  )
    {
      prod = (AQjmsProducer)enum2.nextElement();
      try{ prod.close(); }catch( Exception ex ) { }
    }
    try
    {
      // With a session listener, each consumer is unregistered from the event listener's
      // notification port and the listener is dropped. The session is then detached from the event
      // listener. Any exception here is swallowed so that consumer closing still runs.
      if (privileged_listener != null)
      {
        for( enum3 = cons_list.elements();
          enum3.hasMoreElements();  )
        {
          cons = (AQjmsConsumer)enum3.nextElement();
          cons.unregister(evtListener.getPort(), myconn);
        }
        privileged_listener = null;
      }
      if (evtListener != null)
      {
        evtListener.removeSession(this);
        evtListener = null;
      }
    }catch( Exception ex ) { }
    AQjmsOracleDebug.trace(5, "AQjmsSession.close", "listener removed");
    // Consumers are closed through closeFromSession with the saved connection, because jms_conn is
    // already null at this point.
    for (enum3 = cons_list.elements();
     enum3.hasMoreElements(); )
    {
      cons = (AQjmsConsumer)enum3.nextElement();
      try { cons.closeFromSession( myconn );
      } catch( Exception ex1 ) {}
    }
         
    
    // Freeing the OCI context needs the three handles again. They are re-read from the DB access
    // properties of the same connection choice that getDBConnection makes. Failures are only
    // traced.
    if (oci_aq_cntxt != 0 ) // AQ oci context present; deallocate space.
    {
      Properties props = new Properties();
      Connection con= null;
      try {

        if ( !myconn.created_pool && myconn.cpool == null )
        {
          con = myconn.getDBConnection();
        }
        else
        {
          con = db_conn;
        }
      
        //ocifrctx need the oci_aq_context and the oci_handles.
        props =
           (((OracleConnection)con).getDBAccessProperties());
        if(props != null)
        {
          oci_env_handle = Long.parseLong(props.getProperty("OCIEnvHandle"));
          oci_err_handle = Long.parseLong(props.getProperty("OCIErrHandle"));
          oci_svc_handle = Long.parseLong(props.getProperty("OCISvcCtxHandle"));
          long[] handles = { oci_env_handle, oci_err_handle,
                           oci_svc_handle };
        
          ocifrctx(handles, oci_aq_cntxt, AQjmsOracleDebug.getTraceLevel( ) );
        }
      }
      catch (Exception e)
      {
        AQjmsOracleDebug.traceEx( 5, "AQjmsSession.close-exc", e );
      }

    }

    // Each subscriber statement is closed in its own try block, so one failure cannot leave the
    // statements after it open.
    try
      {
         if( rems_stmt != null ) rems_stmt.close();
      }
      catch( Exception ex1 ) {}

    try
      {
         if( adds_stmt != null ) adds_stmt.close();
      }
      catch( Exception ex1 ) {}

    try
      {
         if( alts_stmt != null ) alts_stmt.close();
      }
      catch( Exception ex1 ) {}

    try
      {
         if( bind_stmt != null ) bind_stmt.close();
      }
      catch( Exception ex1 ) {}

    try
      {
         if( ubnd_stmt != null ) ubnd_stmt.close();
      }
      catch( Exception ex1 ) {}

    try
      {
         if( chks_stmt != null ) chks_stmt.close();
      }
      catch( Exception ex1 ) {}

    chks_stmt = null;

    // destroyStmt sets the matching field to null and closes the statement. A field that is
    // already null is skipped.
    destroyStmt(st_text);
    destroyStmt(st_bytes);
    destroyStmt(st_map);
    destroyStmt(st_object);
    destroyStmt(st_stream);
    destroyStmt(st_adt);
    destroyStmt(st_adt_rep);
    destroyStmt(reg_stmt);
    destroyStmt(unreg_stmt);
    destroyStmt(deq_stmt);

    // The connection forgets this session only if it is the session that the connection currently
    // holds.
    if ( myconn != null)
    {
      Session sess = myconn.getJmsSession();
      if (sess != null && sess.equals(this))
        myconn.clearJmsSession();
    }

    // Open work is rolled back only when the connection opened its own database connection or
    // created the pool. A connection supplied from outside keeps its transaction untouched. An
    // SQLException here is thrown after every other resource has been released.
    try
    {
      if (! myconn.created_pool && myconn.cpool == null )
         conn =  myconn.getDBConnection();
      else
         conn = db_conn;

      if ( conn != null && !conn.isClosed())
      {
        if (myconn.opened_new_conn || myconn.created_pool )
        {
          AQjmsOracleDebug.trace( 4, "AQjmsSession.closeSessionResources",
                                   "abort txn" );
          conn.rollback();
        }
        else
        {
          AQjmsOracleDebug.trace( 4, "AQjmsSession.closeSessionResources",
                                   "not aborting txn" );
        }
      }
    }
    catch( SQLException sqlex )
    {
      throw new AQjmsException( sqlex );
    }
  }

  /**
   * Created by setMessageListener through the connection. It holds this session's consumer table
   * and is removed when the session closes.
   */
  private AQjmsEventListener evtListener;       // Listener
  

  /**
   * m_lsync guards m_inlis. startListener and stopListener set the flag, and recover reads it
   * through inListener to tell whether a listener delivery is in progress.
   */
  private Boolean m_lsync = new Boolean(true);
  private boolean m_inlis = false;

  /**
   * The maximum length kept by chopit for subscription, temporary queue and queue table names.
   */
  private static final int CHOP_LEN = 20;

  void startListener()
  {
    synchronized(m_lsync)
    {
      m_inlis = true;
    }
  }
  
  void stopListener()
  {
    synchronized(m_lsync)
    {
      m_inlis = false;
    }
  }

  boolean inListener()
  {
    boolean res = false;
    synchronized(m_lsync)
    {
      res = m_inlis;
    }
    return res;
  }

  //---------------------------------------------------------------------------------
  // recover the Session
  //---------------------------------------------------------------------------------
  public synchronized void recover() throws JMSException
  {
    Connection  conn = null;


    checkSessionStarted();

    // The rollback happens only in CLIENT_ACKNOWLEDGE mode or while a listener delivery runs. In
    // every other mode recover does nothing after the closed check. The rollback undoes the
    // dequeues of the open database transaction, and the event poll check follows it.
    if ( this.getAckMode() == Session.CLIENT_ACKNOWLEDGE 
        ||
        this.inListener()   //From setMessageListener()  
      ) 
    {
      try
        {
          conn = getDBConnection();
          conn.rollback();
        } catch( SQLException sql_ex )
          {
             throw new AQjmsException(sql_ex);
          }
      //Check events to see which events need to be polled.
      jms_conn.eventListenerToPoll();

    }
  }

  //--------------------------------------------------------------------------------
  // sets the message Listener for a session
  //--------------------------------------------------------------------------------
  public MessageListener getMessageListener()
    throws JMSException
  {
    // Not synchronized; it returns the field as last set, which may be null.
    return privileged_listener;
  }

  public synchronized void setMessageListener( MessageListener privileged_listener )
    throws JMSException
  {
    AQjmsConsumer              cons = null;
    Enumeration                enum3 = null;
    // Each call creates a new event listener from the connection. Every consumer already created
    // is registered on its port, and the whole consumer table is handed to it. Delivery starts now
    // only if the connection is already started.
    this.privileged_listener = privileged_listener;

    evtListener = jms_conn.createEventListener();
    for ( enum3 = cons_list.elements();
       enum3.hasMoreElements(); )
    {
      cons = (AQjmsConsumer)enum3.nextElement();
      cons.register(evtListener.getPort() );
    }
    evtListener.addSession(this, cons_list);

    //Start the dequeue using the aq$_reg callback mechanism
    if (jms_conn.isConnectionStarted() )
    {
      evtListener.startAQjmsEventListener();
    }
  }

  synchronized boolean pollMessage(AQjmsConsumer cons)
   throws JMSException
  {
    AQjmsOracleDebug.trace( 3, "AQjmsSession.pollMessage", "enter-exit" );
    // The consumer polls using the session-wide listener, which may be null.
    return cons.pollMessage(this.getMessageListener());
  }

  //--------------------------------------------------------------------------------
  // process notifications received from the database
  //--------------------------------------------------------------------------------
  synchronized void notifySession(Hashtable notification_list, 
                                  Hashtable sess_cons_list)
   throws JMSException
  {
    AQjmsOracleDebug.trace( 3, "AQjmsSession.notifySession", "enter" );

    // Notifications that arrive while the connection is stopped are dropped without reaching any
    // consumer.
    if(!this.jms_conn.isConnectionStarted())
    return;
    
    Enumeration                enum1 = null;
    AQjmsConsumer              cons = null;
    Hashtable                  targetlist = null;

    // With a session listener every consumer of this session is notified. Otherwise only the
    // consumers named in the listener's list for this session are notified. Each consumer receives
    // the whole notification table and decides what applies to it.
    if (privileged_listener != null) //This one invokes messageListeners
    {
      targetlist = cons_list;
    }
    else
    {
      targetlist = sess_cons_list;
    }
    for ( enum1 = targetlist.elements();
           enum1.hasMoreElements();  )
      {
        cons = (AQjmsConsumer)enum1.nextElement();
        cons.notifyConsumer( notification_list, 
                             this.getMessageListener() );
      }

  }

  //---------------------------------------------------------------------------------
  // looks up a Queue by name ("owner.name" or "name"); null if not found
  //---------------------------------------------------------------------------------
  public synchronized Queue createQueue(String queue_name)
        throws JMSException
  {
    String aq_owner, aq_name;

    checkSessionStarted();

    // The owner comes from the name or from the connection user. "APP.ORDERS" gives owner APP and
    // name ORDERS, and "ORDERS" gives the connection user and name ORDERS.
    aq_owner = getAQOwner(queue_name);
    aq_name = getAQName(queue_name);

    Queue queue = null;
    // Every failure of getQueue becomes a null return, including a queue that is missing and a
    // multi-consumer queue rejected with error 130.
    try {
      queue =  getQueue(aq_owner, aq_name);
    } 
    catch (Exception e) // trap failure to find queue
    {
      queue = null;
    }
    
    return queue;
  }

  //--------------------------------------------------------------------------------
  // creates a new QueueReceiver that has no message selection
  //--------------------------------------------------------------------------------
  public synchronized QueueReceiver createReceiver( Queue queue )
        throws JMSException
  {
    AQjmsConsumer        cons = null;

    checkSessionStarted();

    // check if queue null
    if( queue == null )
       throw new InvalidDestinationException
         ( AQjmsError.getMessage( 143 ) );

    // Only an AQjmsDestination that reports itself as a queue is accepted; anything else gives
    // InvalidDestinationException 125.
    if (! (queue instanceof AQjmsDestination) || !((AQjmsDestination)queue).isQueue() )
       AQjmsError.throwInvalidDestEx(125);

    //Check if internal/external privileged listener
    if (this.getMessageListener() != null)
      AQjmsError.throwEx( 107,
                 "createReceiver after MessageListener of Session is set" );

    // The consumer has no name and no payload factory. Its table entry lets close() and
    // setMessageListener reach it.
    cons = new AQjmsConsumer( this, queue,
                              AQjmsConstants.QUEUE,
                              3,
                              null,
                              null );  //No payload factory
    cons_list.put( cons, cons );
    return cons;
  }
  
  //--------------------------------------------------------------------------------
  // creates a new QueueReceiver for adt messages with no message selection
  //--------------------------------------------------------------------------------
  public synchronized QueueReceiver createReceiver( Queue queue, Object factory)
        throws JMSException
  {
    AQjmsConsumer        cons = null;

    checkSessionStarted();

    // check if queue null
    if( queue == null )
       throw new InvalidDestinationException
         ( AQjmsError.getMessage( 143 ) );

    if (! (queue instanceof AQjmsDestination) || !((AQjmsDestination)queue).isQueue() )
       AQjmsError.throwInvalidDestEx(125);

    //Check if internal/external privileged listener
    if (this.getMessageListener() != null)
      AQjmsError.throwEx( 107,
                 "createReceiver after MessageListener of Session is set" );

    cons = new AQjmsConsumer( this, queue,
                              AQjmsConstants.QUEUE,
                              3,
                              null,
                              factory );  //With payload factory
    cons_list.put( cons, cons );
    return cons;
  }

  //--------------------------------------------------------------------------------
  // creates a new QueueReceiver with a message selection
  //--------------------------------------------------------------------------------
  public QueueReceiver createReceiver(
                         Queue queue,
                         String selectorString )
                         throws JMSException
  {
    // Delegates with no payload factory, so the selector kind is chosen from the queue's payload
    // type.
    return createReceiver(queue, selectorString, null);
  }

  public synchronized QueueReceiver createReceiver(
                         Queue queue,
                         String selectorString,
                         Object factory )
                         throws JMSException
  {
   AQjmsSelector        selector = null;
   AQjmsConsumer        cons = null;

   checkSessionStarted();

   // check if queue null
   if( queue == null )
      throw new InvalidDestinationException
         ( AQjmsError.getMessage( 143 ) );

   if (! (queue instanceof AQjmsDestination) || !((AQjmsDestination)queue).isQueue() )
       AQjmsError.throwInvalidDestEx(125);

   //Check if internal/external privileged listener
   if (this.getMessageListener() != null)
      AQjmsError.throwEx( 107,
                 "createReceiver after MessageListener of Session is set" );

   // create selector if one is present
   // (selector kinds: 1 = JMS, 2 = ADT payload, 3 = SYS.ANYDATA)
   if(selectorString != null && !selectorString.equals(""))
   {
      if (factory != null)
        selector = new AQjmsSelector( selectorString,
                                    AQjmsConstants.QUEUE,
                                    AQjmsConstants.DESTPLOAD_USERADT, this.is82compatible());
      else if ( ((AQjmsDestination)queue).getAdtType().
              equalsIgnoreCase("SYS.ANYDATA") )
          selector = new AQjmsSelector( selectorString,
                                      AQjmsConstants.QUEUE,
                                      AQjmsConstants.DESTPLOAD_ANYDATA, this.is82compatible());
      else
          selector = new AQjmsSelector( selectorString,
                                      AQjmsConstants.QUEUE,
                                      AQjmsConstants.DESTPLOAD_JMSTYPE, this.is82compatible());
   }

   AQjmsOracleDebug.trace( 5, "AQjmsSession.createReceiver",
                    "Selector: "+selector);
   
   // create Consumer and put it into cons_list
   cons = new AQjmsConsumer( this, queue,
                             AQjmsConstants.QUEUE,
                             3,
                             null,
                             factory,
                             selector,
                             null );
   cons_list.put( cons, cons );

   return cons;

}

  //--------------------------------------------------------------------------------
  // creates a new QueueSender
  //--------------------------------------------------------------------------------
  public synchronized QueueSender  createSender
        ( Queue queue )          throws JMSException
  {
    AQjmsProducer      prod = null;


    checkSessionStarted();

   // check if destination not null
    if (queue != null)
    {
      if ( !(queue instanceof AQjmsDestination) ||
        !((AQjmsDestination)queue).isQueue())
      {
          AQjmsError.throwInvalidDestEx(125);
      }
    }

    prod = new AQjmsProducer( this, (AQjmsDestination)queue, AQjmsConstants.QUEUE);
    prod_list.put( prod, prod );

    return prod;
  }

  //--------------------------------------------------------------------------------
  // create a browser for a Queue (rows locked = false)
  //--------------------------------------------------------------------------------
  public QueueBrowser createBrowser( Queue queue ) throws JMSException
  {
    // The short forms all delegate with rows_locked false and null for the selector or factory
    // they lack.
    return createBrowser( queue, null, null, false );     
  }

  //--------------------------------------------------------------------------------
  // create a browser for a Queue with payload factory for ADT messages 
  // (rows locked = false)
  //--------------------------------------------------------------------------------
  public QueueBrowser createBrowser( Queue queue, Object factory ) 
    throws JMSException
  {
    return createBrowser( queue, null, factory, false );     
  }

  //--------------------------------------------------------------------------------
  // create a browser for a Queue with selector (rows locked = false)
  //--------------------------------------------------------------------------------
  public QueueBrowser createBrowser( Queue queue, String selectorString ) 
    throws JMSException
  {
    return createBrowser( queue, selectorString, null, false );     
  }

  public QueueBrowser createBrowser( Queue queue, String selectorString, 
                                     boolean rows_locked )
    throws JMSException
  {
    return createBrowser( queue, selectorString, null, rows_locked );     
  }

  public QueueBrowser createBrowser( Queue queue, String selectorString, 
                                     Object factory ) 
    throws JMSException
  {
    return createBrowser( queue, selectorString, factory, false );     
  }

  public synchronized QueueBrowser createBrowser( Queue queue, 
                                                  String selectorString,
                                                  Object factory, 
                                                  boolean rows_locked )
         throws JMSException
  {
    AQjmsQueueBrowser              browser = null;
    String                         key  = null;
    AQjmsSelector                  selector = null;
    // Browse mode 1 reads without locking. rows_locked true switches to mode 2.
    int                            browse_mode = 1;

    checkSessionStarted();


    // check if queue null
    if (queue == null )
      throw new InvalidDestinationException
        ( AQjmsError.getMessage( 143 ) );

    if ( !(queue instanceof AQjmsDestination) ||
         ! ((AQjmsDestination)queue).isQueue() )
      AQjmsError.throwInvalidDestEx(125);

    // The complete destination name is stored as the value, with the browser as the key, so
    // close() can walk the browsers.
    key = ((AQjmsDestination)queue).getCompleteName();
    if (rows_locked == true) browse_mode = 2;
    
    // create selector if one is present
    if(selectorString != null && !selectorString.equals(""))
    {
      if (factory != null)
        selector = new AQjmsSelector( selectorString,
                                          AQjmsConstants.QUEUE,
                                        AQjmsConstants.DESTPLOAD_USERADT, this.is82compatible() );
      else if ( ((AQjmsDestination)queue).getAdtType().
              equalsIgnoreCase("SYS.ANYDATA") )
         selector = new AQjmsSelector( selectorString,
                                          AQjmsConstants.QUEUE,
                                          AQjmsConstants.DESTPLOAD_ANYDATA, this.is82compatible() );
      else
         selector = new AQjmsSelector( selectorString,
                                          AQjmsConstants.QUEUE,
                                          AQjmsConstants.DESTPLOAD_JMSTYPE, this.is82compatible() );
    }

    browser = new AQjmsQueueBrowser( this, queue, 
                                     AQjmsConstants.QUEUE,
                                     browse_mode,
                                     null,
                                     selector, 
                                     factory);
    qbrowser_list.put(browser, key);

    return browser;
  }


  //--------------------------------------------------------------------------------
  // create a browser for a Topic Subscriber (rows locked = false)
  //--------------------------------------------------------------------------------
  public TopicBrowser createBrowser( Topic topic, String subs_name )
    throws JMSException
  {
    // The topic browser overloads fill in a null selector, a null factory and rows_locked false
    // where they are not given.
    return createBrowser( topic, subs_name, null, null, false );
  }

  public TopicBrowser createBrowser( Topic topic, String subs_name,
                                     boolean rows_locked )
    throws JMSException
  {
    return createBrowser( topic, subs_name, null, null, rows_locked );
  }

  public TopicBrowser createBrowser( Topic topic, String subs_name, 
                                     Object factory )
    throws JMSException
  {
    return createBrowser( topic, subs_name, null, factory, false );
  }


  public TopicBrowser createBrowser( Topic topic, String subs_name, 
                                     Object factory, 
                                     boolean rows_locked )
    throws JMSException
  {
    return createBrowser( topic, subs_name, null, factory, rows_locked );
  }

  public TopicBrowser createBrowser( Topic topic, String subs_name, 
                                     String selectorString )
    throws JMSException
  {
    return createBrowser( topic, subs_name, selectorString, null, false );
  }

  public TopicBrowser createBrowser( Topic topic, String subs_name, 
                                     String selectorString, boolean rows_locked )
    throws JMSException
  {
    return createBrowser( topic, subs_name, selectorString, null, rows_locked );
  }

  public TopicBrowser createBrowser( Topic topic, String subs_name, 
                                     String selectorString, Object factory )
    throws JMSException
  {
    return createBrowser( topic, subs_name, selectorString, factory, false );
  }

  public synchronized TopicBrowser createBrowser( Topic topic, String subs_name,
                                                  String selectorString,
                                                  Object factory,
                                                  boolean rows_locked ) 
         throws JMSException
  {
    AQjmsTopicBrowser              browser = null;
    String                         key  = null;
    AQjmsSelector                  selector = null;
    int                            browse_mode = 1;

    // Unlike the queue browser, a null topic goes through AQjmsError.throwEx(166) rather than an
    // InvalidDestinationException built here.
    checkSessionStarted();

    // check if topic null
    if (topic == null )
      AQjmsError.throwEx( 166 );


    if ( !(topic instanceof AQjmsDestination) ||
         ! ((AQjmsDestination)topic).isTopic() )
      AQjmsError.throwInvalidDestEx(126);

    key = ((AQjmsDestination)topic).getCompleteName();
    if (rows_locked == true) browse_mode = 2;

    // create selector if one is present
    if(selectorString != null && !selectorString.equals(""))
    {
      if (factory != null)
        selector = new AQjmsSelector( selectorString,
                                          AQjmsConstants.QUEUE,
                                        AQjmsConstants.DESTPLOAD_USERADT, this.is82compatible() );
      else if ( ((AQjmsDestination)topic).getAdtType().
              equalsIgnoreCase("SYS.ANYDATA") )
         selector = new AQjmsSelector( selectorString,
                                          AQjmsConstants.QUEUE,
                                          AQjmsConstants.DESTPLOAD_ANYDATA, this.is82compatible() );
      else
         selector = new AQjmsSelector( selectorString,
                                          AQjmsConstants.QUEUE,
                                          AQjmsConstants.DESTPLOAD_JMSTYPE, this.is82compatible() );
   }

    // The subscriber name tells the browser which subscription's messages to show.
    browser = new AQjmsTopicBrowser( this, topic,
                                     AQjmsConstants.TOPIC,
                                     browse_mode,
                                     subs_name, 
                                     selector, factory );

    //Put it in a list of opened browsers
    tbrowser_list.put(browser, key);

    return browser;
  }

  //--------------------------------------------------------------------------------
  // create a Temporary Queue
  //--------------------------------------------------------------------------------
  public synchronized TemporaryQueue createTemporaryQueue() throws JMSException
  {
    AQjmsDestination      queue = null;

    checkSessionStarted();

    // false asks makeTemporaryQueue for a single-consumer queue; createTemporaryTopic passes true.
    queue = makeTemporaryQueue( false );
    return queue;
  }

  //--------------------------------------------------------------------------------
  //	createTopic( topic_name )
  //--------------------------------------------------------------------------------
  public synchronized Topic createTopic( String topic_name )
        throws JMSException
  {
    String                  aq_owner, aq_name;
    AQjmsDestination        dest = null;

    checkSessionStarted();

    // The owner and name are split as in createQueue. Any lookup failure becomes null, including
    // error 142 from getTopic for a table that is not multi-consumer.
    aq_owner = getAQOwner(topic_name);
    aq_name = getAQName(topic_name);

    try {
      dest = (AQjmsDestination)getTopic(aq_owner, aq_name);
    }
    catch(Exception e) // trap failure to find topic
    {
      dest = null;
    }

    return dest;
  }

  //--------------------------------------------------------------------------------
  //	createSubscriber( topic )
  //--------------------------------------------------------------------------------
  public TopicSubscriber createSubscriber( Topic topic )
     throws JMSException
  {
    String supplied_subscriber_name = null;

    checkSessionStarted();

    // The generated name comes from the connection's counter and ID, cut to twenty characters. The
    // subscriber is created as a durable subscription and remembered in m_ndsubs, so
    // removeConsumer can unsubscribe it again.
    supplied_subscriber_name = getSubsName();
    TopicSubscriber tsub = 
      createDurableSubscriber( topic, supplied_subscriber_name );
    m_ndsubs.put(tsub, supplied_subscriber_name);
    return tsub;
  }

  //--------------------------------------------------------------------------------
  //	createSubscriber( topic, selector, no_local )
  //--------------------------------------------------------------------------------
  public TopicSubscriber createSubscriber( Topic topic, String selector, boolean no_local )
     throws JMSException
  {
    String supplied_subscriber_name = null;

    checkSessionStarted();

    // Same as the plain form, but the selector and no_local go into the durable subscription.
    supplied_subscriber_name = getSubsName();
    TopicSubscriber tsub = 
      createDurableSubscriber( topic, supplied_subscriber_name, selector, no_local );
    m_ndsubs.put(tsub, supplied_subscriber_name);
    return tsub;
  }

  //--------------------------------------------------------------------------------
  //	createDurableSubscriber( topic, name )
  //--------------------------------------------------------------------------------
  public TopicSubscriber createDurableSubscriber( Topic topic, String name)
     throws JMSException
  {
    // Overloads fill in a null selector, no_local false, and null factory and transformation where
    // they are not given.
    return createDurableSubscriber( topic, name, null, false, null, null);
  }
  
  public TopicSubscriber createDurableSubscriber( Topic topic, String name, Object factory)
     throws JMSException
  {
    return createDurableSubscriber( topic, name, null, false, factory, null);
  }
  
  //--------------------------------------------------------------------------------
  //	createDurableSubscriber( topic, name, selector, no_local )
  //--------------------------------------------------------------------------------
  public TopicSubscriber createDurableSubscriber( Topic topic, String name,
                                                  String selector, boolean no_local)
     throws JMSException
  {
    return createDurableSubscriber( topic, name, selector, no_local, null, null);
  }

  //--------------------------------------------------------------------------------
  //  createDurableSubscriber( topic, name, selector, no_local, factory)
  //--------------------------------------------------------------------------------
  public synchronized TopicSubscriber createDurableSubscriber( Topic topic, 
                                                     String name,
                                                     String selector, 
                                                     boolean no_local,
                                                     Object factory)
     throws JMSException
  {
    return createDurableSubscriber( topic, name, selector, no_local, 
                                    factory, null);
  }

  //--------------------------------------------------------------------------------
  //  createDurableSubscriber( topic, name, selector, no_local, factory, transformation_name)
  //--------------------------------------------------------------------------------
  public synchronized TopicSubscriber createDurableSubscriber( Topic topic, 
                                                     String name,
                                                     String selector, 
                                                     boolean no_local,
                                                     Object factory, 
                                                     String transformation)
     throws JMSException
  {
    AQjmsAgent                 subscriber = null;
    TopicSubscriber            tsub = null;
    AQjmsSelector              sel_obj = null;
    String                     sel_str = null;

    checkSessionStarted();
    getDBConnection();


    // check if name null
    if (name == null )
      AQjmsError.throwEx( 116 );

    // Names of twenty characters or more are cut to their first twenty. Two names that share those
    // twenty characters therefore refer to the same subscriber.
    name = chopit(name);

    // check if topic null
    if( topic == null )
      throw new InvalidDestinationException
        ( AQjmsError.getMessage( 166 ) );

    if ( !(topic instanceof AQjmsDestination) ||
         !((AQjmsDestination)topic).isTopic())
      AQjmsError.throwInvalidDestEx(126);

    //Check if internal/external privileged listener
    if (this.getMessageListener() != null)
      AQjmsError.throwEx( 107,
                 "createDurableSubscriber after MessageListener of Session is set" );

    // The agent carries only the subscriber name. Its address and protocol are read back later
    // when the agent is bound into SQL.
    try
    {
      subscriber  = new AQjmsAgent();
      subscriber.setName(name);
    }
    catch (SQLException sqlx1)
    {
      AQjmsOracleDebug.traceEx( 3, 
          "AQjmsSession.createDurableSubscriber - error createing agent", 
          sqlx1 );
      throw new AQjmsException(sqlx1);
    }

    //Check if the payload is one of the JMS message types
    String adt_type = ((AQjmsDestination)topic).getAdtType();
    // The payload counts as a JMS type only for the six SYS.AQ$_JMS_* object types, compared
    // case-insensitively.
    boolean jms_type = adt_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE") ||
                     adt_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE") ||
                     adt_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") ||
                     adt_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE") ||
                     adt_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE") ||
                     adt_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE");

    sel_str = selector;

    // no_local is turned into a selector clause that excludes this connection's messages, and only
    // for JMS payloads. With selector "color = 'red'" and connection ID X it becomes "(color =
    // 'red') and (JMS_OracleConnectionID <> 'X')". With no selector it is just the ID clause.
    // Other payloads ignore no_local.
    if ( no_local && jms_type )
    {
      //Construct a string to be used as selector
      if(selector != null && !selector.trim().equals(""))
      {
        sel_str = "("+selector+")"+" and (JMS_OracleConnectionID <> '"+
                               jms_conn.getConnectionID()+"')";
      }
      else
      {
        sel_str = "JMS_OracleConnectionID <> '"+jms_conn.getConnectionID()+"'";
      }

      AQjmsOracleDebug.trace( 5, "AQjmsSession.createDurableSubscriber",
                    "The fixed selector for noLocal option is: "+sel_str );
    }

    // Here the payload type is tested before the factory: JMS types, then SYS.ANYDATA, then user
    // ADT only if a factory is given. Any other payload with a selector and no factory raises
    // error 137.
    if(sel_str != null && !sel_str.equals(""))
    {
      if (jms_type)
         sel_obj = new AQjmsSelector( sel_str, AQjmsConstants.TOPIC,
                                          AQjmsConstants.DESTPLOAD_JMSTYPE, this.is82compatible() );
      else if ( adt_type.equalsIgnoreCase("SYS.ANYDATA") )
         sel_obj = new AQjmsSelector( sel_str, AQjmsConstants.TOPIC,
                                          AQjmsConstants.DESTPLOAD_ANYDATA, this.is82compatible() );
      else if( factory != null )
         sel_obj = new AQjmsSelector( sel_str, AQjmsConstants.TOPIC,
                                          AQjmsConstants.DESTPLOAD_USERADT, this.is82compatible() );
      else
         AQjmsError.throwEx( 137 );
    }

    // J2EE compliant mode keeps the in-memory client subscriber map in step with the database. The
    // older mode just tries to add and falls back to alter.
    if (AQjmsConstants.isJ2eeCompliant())
    {
         tsub = createSubInCompliantMode(topic, name, selector, sel_obj, 
                                         no_local, factory, transformation, subscriber);
    }
    else
    {
      tsub = createSubInOldMode(topic, name, sel_obj, no_local, factory, 
                                transformation, subscriber);
    }  

    // The add and alter paths have already put their consumer in this table. Putting it again
    // replaces the entry with itself, and it also covers the consumers that the secure-queue
    // branches build directly.
    cons_list.put( tsub, tsub );   //Put them in concurrent list too

    // The name is remembered with its topic so that unsubscribe(name) can find it. A later
    // subscription under the same name replaces the topic.
    m_subt.put(name, topic);

    return tsub;
  }


 /**
  * Creates the durable subscriber in J2EE compliant mode, keeping the
  * in-memory client subscriber map in step with the database.
  */
  private TopicSubscriber createSubInCompliantMode(Topic topic, String name, 
                                            String selector, AQjmsSelector sel_obj, 
                                            boolean no_local, Object factory, 
                                            String transformation, AQjmsAgent subscriber)
    throws JMSException
  {
    AQjmsCliSubMapEntry map_entry = null;
    TopicSubscriber     tsub = null;

    // The value returned by addClientSubscriber is handled as the earlier map entry for this
    // client ID and name, with null meaning none. It is used to restore or drop the map entry when
    // a database step fails.
    String clientid = jms_conn.getClientID();
    map_entry = AQjmsClientSubscriberMap.addClientSubscriber(clientid,  
                                          name,  topic, selector, no_local,
                                          jms_conn.getConnectionID(), 
                                          transformation);

    // The database check drives the first branch. It returns false on any error, so a failed check
    // is handled like a new subscriber.
    if ( checkSubscriberExists(topic, subscriber) )
    {
      AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode",
                      "The subscriber " + name +" is in database.");
      if (map_entry == null) //there is no subscriber with the same name in the map
      {
        AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode",
                    "The subscriber " + name +" is not in subscribers map in memory.");

        //calling alterDurableSubscriber() since there is a risk the existing
        // subscriber will use a different selector
        try
        {
          // The subscriber exists in the database but not in the map, so it is altered so that its
          // selector and transformation match the new request.
          tsub = alterDurableSubscriber(topic, subscriber, sel_obj, factory, 
                                        false, transformation);
          AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode",
                       "alterDurableSubscriber is called.");
        }
        catch (AQjmsException aq_ex)
        {
          AQjmsOracleDebug.trace( 3, 
              "AQjmsSession.createSubInCompliantMode - aq_ex", 
              "error number: " + aq_ex.getErrorNumber() );
          // Error 1031 on a secure topic leads to a plain consumer for the existing agent instead
          // of a failure. Any other error drops the new map entry and is rethrown.
          if ( aq_ex.getErrorNumber() == 1031 && ((AQjmsDestination)topic).isSecure() )
          {
            // ORA-01031 on a secure queue: the agent already exists
            AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode",
                             "secure queue - agent exists" );
            tsub = new AQjmsConsumer( this, topic,
                     AQjmsConstants.TOPIC,
                     3,
                     name,factory, sel_obj, transformation ) ;
          }
          else
          {
             AQjmsClientSubscriberMap.removeClientSubscriber(clientid, name);
             throw aq_ex;
          }
        }
      }
      else //there is a subscriber with the same name in the map
      {
        AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode",
                            "The subscriber " + name +" is in subscribers map in memory.");
        
        boolean same_topic_selector = false;
        
        try
        {
          // Topics are compared by owner and name, ignoring case. Selectors are compared as raw
          // strings after trimming, without the no_local clause. If the comparison itself fails,
          // the earlier map entry is put back.
          same_topic_selector = topicEquals((AQjmsDestination)topic, 
                                            (AQjmsDestination)map_entry.m_topic)
                        && selectorEquals(selector, map_entry.m_selector);
        }
        catch (JMSException jms_ex)
        {
          AQjmsClientSubscriberMap.recoverClientSubscriber(clientid, name, map_entry);
          throw jms_ex;
        }

        if (same_topic_selector) //the old subscriber has the same topic  
        {                               //and selector as the new subscriber                                                                                     
          AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode",
                           "the topic and selector are the same for old and new subscribers");
          AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode",
                           "Always alter the subscriber.");
          try
          {
            // Same topic and selector: the subscriber is altered anyway, so the transformation and
            // selector object are refreshed. On failure the same secure-queue rule applies, and
            // otherwise the earlier map entry is restored.
            tsub = alterDurableSubscriber(topic, subscriber, sel_obj, factory, 
                                            false, transformation);
          }
          catch (AQjmsException aq_ex)
          {
            AQjmsOracleDebug.trace( 3, 
                "AQjmsSession.createSubInCompliantMode-2 - aq_ex", 
                "error number: " + aq_ex.getErrorNumber() );
                if ( aq_ex.getErrorNumber() == 1031 && ((AQjmsDestination)topic).isSecure() )
                {
                  // ORA-01031 on a secure queue: the agent already exists
                  AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode",
                                          "secure queue - agent exists" );
                  tsub = new AQjmsConsumer( this, topic,
                                        AQjmsConstants.TOPIC,
                                        3,
                                        name,factory, sel_obj, transformation ) ;
                }  
                else
                {
                  AQjmsClientSubscriberMap.recoverClientSubscriber(clientid, name, map_entry);
                  throw aq_ex;  //this is a real error
                }
          }
        }
        else //the old subscriber has a different topic or 
             //selector from the new subscriber 
        {
          AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode",
                           "the topic and selector are different for old and new subscribers");
          try
          { 
            // The old subscriber is removed from the topic recorded in the earlier map entry,
            // which may differ from the new topic, before it is added again. Any failure drops the
            // map entry.
            removeSubscriber(map_entry.m_topic, subscriber); 
            //delete the old subscriber
            tsub = addDurableSubscriber(topic, subscriber, sel_obj, no_local, 
                                                   factory, false, transformation);
            AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode",
                             "The subscriber is removed and then recreated.");
       
          }
          catch (AQjmsException aq_ex)
          {
            AQjmsOracleDebug.trace( 3, 
                "AQjmsSession.createSubInCompliantMode - aq_ex", 
                "error number: " + aq_ex.getErrorNumber() );
            AQjmsClientSubscriberMap.removeClientSubscriber(clientid, name);
            //because the add subscriber fails due to some reason
            throw aq_ex;
          }
        }   // end of else (old subs has different topic or selector from the new one)
      }   // end of else (there is a subscriber with the same name in the map)
    }
    //No match in the database - assuming new subscriber
    else
    {
      AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInCompliantMode",
                       "The subscriber " + name +" is not in database.");
      try
      {
        // Not in the database: the subscriber is added fresh. On failure the map entry just made
        // is removed, so map and database stay in agreement.
        tsub = addDurableSubscriber(topic, subscriber, sel_obj, no_local,  
                                    factory, false, transformation);
      }
      catch (AQjmsException aq_ex)
      {
        AQjmsOracleDebug.trace( 3, 
            "AQjmsSession.createSubInCompliantMode - aq_ex", 
            "error number: " + aq_ex.getErrorNumber() );
        AQjmsClientSubscriberMap.removeClientSubscriber(clientid, name);
        //because the add subscriber fails due to some reason
        throw aq_ex; 
      }
    }
    
    return tsub;
  }
  
 /**
  * Creates the durable subscriber without the client subscriber map;
  * an already existing agent is altered instead of added.
  */  
  private TopicSubscriber createSubInOldMode(Topic topic, String name, 
                                     AQjmsSelector sel_obj, boolean no_local, 
                                     Object factory, String transformation, 
                                     AQjmsAgent subscriber)
    throws JMSException
  {
    TopicSubscriber   tsub = null;
    
    try
    {
      // Add first. Error 24034 means the agent already exists, so it is altered instead. Error
      // 1031 on a secure topic gives a plain consumer only if the database confirms the subscriber
      // exists. All other errors are rethrown.
      tsub = addDurableSubscriber(topic, subscriber, sel_obj, no_local, factory,
                                  false, transformation);
    }
    catch (AQjmsException aq_ex)
    {
      AQjmsOracleDebug.trace( 3, 
          "AQjmsSession.createSubInOldMode - aq_ex", 
          "error number: " + aq_ex.getErrorNumber() );
      if ( aq_ex.getErrorNumber() == 1031 && ((AQjmsDestination)topic).isSecure() )
      {
        /*
         * On a secure queue check if the agent exists, and then create
         * a client consumer.
         */
        AQjmsOracleDebug.trace( 5, "AQjmsSession.createSubInOldMode",
                         "secure queue - check if agent exists" );
        if ( checkSubscriberExists( topic, subscriber ) )
          tsub = new AQjmsConsumer( this, topic,
                     AQjmsConstants.TOPIC,
                     3,
                     name, factory, sel_obj, transformation ) ;
        else //if there is a real error
          throw aq_ex;
      }
      //ORA-24034 agent already exists
      else if (aq_ex.getErrorNumber() == 24034 )
      tsub = alterDurableSubscriber(topic, subscriber, sel_obj, factory,
                                      false, transformation);
      else
       throw aq_ex;
    }

    return tsub;
  }



  private boolean selectorEquals( String sel1, String sel2)
  {
    // A null selector counts as the empty string, and both sides are trimmed. " a = 1 " equals "a
    // = 1", but "a=1" does not equal "a = 1".
    if( sel1 == null )
    {
      sel1 = new String("");
    }

    if( sel2 == null )
    {
      sel2 = new String("");
    }

    return sel1.trim().equals(sel2.trim());
  }

  private boolean topicEquals( AQjmsDestination dest1, 
                               AQjmsDestination dest2)
   throws JMSException
  {
    boolean same_owner = true;
    
    // Both owner and name must match, ignoring case. A null on either side counts as the empty
    // string.
    same_owner = stringEqualsNoCase(dest1.getTopicOwner(), dest2.getTopicOwner());
    boolean same_name =
         stringEqualsNoCase(dest1.getTopicName(), dest2.getTopicName());

    return same_owner && same_name;
  }

  private boolean stringEqualsNoCase( String str1, String str2)
  {
    // Nulls are treated as the empty string, so two nulls are equal and a null equals "".
    if( str1 == null)
    {
      str1 = new String("");
    }

    if( str2 == null)
    {
      str2 = new String("");
    }

    return str1.equalsIgnoreCase(str2);
  }

  public synchronized void createRemoteSubscriber(Topic topic, AQjmsAgent subscriber,
                                     String selector)
     throws JMSException
  {
    // Both shorter forms delegate with a null factory and transformation.
    createRemoteSubscriber(topic, subscriber, selector, null, null);
  }
  public synchronized void createRemoteSubscriber(Topic topic, AQjmsAgent subscriber,
                                     String selector, Object factory)
     throws JMSException
  {
    createRemoteSubscriber(topic, subscriber, selector, factory, null);
  }

/** Add remote subscriber to queue table
   */
   public synchronized void createRemoteSubscriber(Topic topic, AQjmsAgent subscriber,
                                    String selector, Object factory, String transformation)
     throws JMSException
  {
    AQjmsSelector              sel_obj = null;

    getDBConnection();

    // Check parameters
    if (subscriber == null)
    {
      AQjmsError.throwEx( 105 );
    }

    // A remote subscriber must have a non-empty address, or error 197 is raised. Reading the
    // address can fail with SQLException, which is traced and wrapped.
    String addr = null;
    try
    {
      addr  = subscriber.getAddress();
    }
    catch (SQLException sqlx)
    {
         AQjmsOracleDebug.traceEx( 3, 
          "AQjmsSession.createRemoteSubscriber1 - get address of remote subscriber", 
          sqlx );
         throw new AQjmsException( sqlx );
    }

    if ((addr == null) || (addr.equals("")))
      AQjmsError.throwEx( 197 );

    if( topic == null )
      AQjmsError.throwEx( 166 );

    if ( !(topic instanceof AQjmsDestination) ||
         !((AQjmsDestination)topic).isTopic())
      AQjmsError.throwInvalidDestEx(126);

    // create selector if one is present
    if(selector != null && !selector.equals(""))
    {
      // The selector kind is chosen as in createDurableSubscriber. The factory only decides
      // whether a user ADT selector is allowed; it is not passed on.
      String jms_type = ((AQjmsDestination)topic).getAdtType();

      if ( jms_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE") ||
           jms_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE") ||
           jms_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") ||
           jms_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE") ||
           jms_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE") ||
           jms_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
         sel_obj = new AQjmsSelector( selector, AQjmsConstants.TOPIC,
                                          AQjmsConstants.DESTPLOAD_JMSTYPE, this.is82compatible() );
      else if ( jms_type.equalsIgnoreCase("SYS.ANYDATA") )
         sel_obj = new AQjmsSelector( selector, AQjmsConstants.TOPIC,
                                          AQjmsConstants.DESTPLOAD_ANYDATA, this.is82compatible() );
      else if(factory != null)
         sel_obj = new AQjmsSelector( selector, AQjmsConstants.TOPIC,
                                          AQjmsConstants.DESTPLOAD_USERADT, this.is82compatible() );
      else
         AQjmsError.throwEx( 137 );
    }

    // Add the remote subscriber; no consumer is created for it
    try
    {
      // remote is true, so no local consumer is built and the result is ignored. If the agent
      // already exists (24034), it is altered instead.
      addDurableSubscriber(topic, subscriber, sel_obj, false, null, true, transformation);
    }
    catch (AQjmsException aq_ex)
    {
      AQjmsOracleDebug.trace( 3, 
          "AQjmsSession.createRemoteSubscriber - aq_ex", 
          "error number: " + aq_ex.getErrorNumber() );
      //ORA-24034 agent already exists
      if ( aq_ex.getErrorNumber() == 24034 )
        alterDurableSubscriber(topic, subscriber, sel_obj, null, true, transformation);
      else
        throw aq_ex;
    }
  }

/** Remove remote subscriber from queue table
   */
   synchronized void removeRemoteSubscriber(Topic topic, AQjmsAgent subscriber)
     throws JMSException
   {
    // The same agent, address and topic checks as createRemoteSubscriber are run before the
    // subscriber is removed.
    getDBConnection();

    // Check parameters
    if (subscriber == null)
      AQjmsError.throwEx( 105 );

    String addr = null;
    try
      {
       addr  = subscriber.getAddress();
      }
      catch (SQLException sqlx)
      {
         AQjmsOracleDebug.traceEx( 3, 
          "AQjmsSession.removeRemoteSubscriber2 - get address of remote subscriber", 
          sqlx );
         throw new AQjmsException( sqlx );
      }

    if ((addr == null) || (addr.equals("")))
      AQjmsError.throwEx( 197 );

    if( topic == null )
      AQjmsError.throwEx( 166 );

    if ( !(topic instanceof AQjmsDestination) ||
         !((AQjmsDestination)topic).isTopic())
      AQjmsError.throwInvalidDestEx(126);

    removeSubscriber(topic, subscriber);
  }

 
  synchronized boolean checkSubscriberExists( Topic topic, AQjmsAgent agent)
  {
    String   subs_name = "";
    String   subs_addr = "";
    Object   subs_prot = null;
    Hashtable table    = null;
    String   t_name = "";
    Connection conn    = null;
    int      subs_exists = 0;

    AQjmsOracleDebug.trace( 5, "AQjmsSession.checkSubscriberExists", "entry" );
    try
    {

      // Check parameters
      if( agent == null )
        AQjmsError.throwEx( 105 );

      conn = getDBConnection();

      subs_name   = agent.getName();
      subs_addr   = agent.getAddress();
      subs_prot   = new Integer( agent.getProtocol() );
      t_name      = ((AQjmsDestination)topic).getCompleteName();

      // The SYS.AQ$_AGENT entry is added to the map returned by getTypeMap, naming AQOracleAgent,
      // so the agent can be bound as a STRUCT.
      try
      {
        table = (Hashtable)((oracle.jdbc.OracleConnection)conn).getTypeMap();
      }
      catch( Exception e)
      {
        AQjmsError.throwEx( 112 );
      }
      try
      {
        table.put( "SYS.AQ$_AGENT",
                   Class.forName("oracle.AQ.AQOracleAgent") );
      }
      catch( Exception e )
      {
        AQjmsError.throwEx( 146, e );
      }

      AQOracleAgent subs_agent =
          new AQOracleAgent( subs_name, subs_addr, ((Integer)subs_prot).intValue() );

      AQjmsOracleDebug.trace( 5, "AQjmsSession.checkSubscriberExists",
                    "subs_name: " + subs_name 
                    + " subs_addr: " + subs_addr
                    + " subs_prot: " + subs_prot );

      {
        // The cached check statement is reused with cleared parameters, or prepared once with
        // eight placeholders.
        if( chks_stmt != null )
        {
          chks_stmt.clearParameters();
        }
        else
        {
         AQjmsOracleDebug.trace( 5, "AQjmsSession.checkSubscriberExists", 
                    "before subs_exists t_name: " + t_name);
         chks_stmt =
           conn.prepareCall("begin dbms_aqjms.subscriber_exists(?, ?, ?, ?, ?, ?, ?, ?); end;");
        }
      }

      // The binds are the complete topic name, the agent STRUCT and the constant 1. Parameters
      // four to eight are outputs, and only the eighth is read. A value of 1 means the subscriber
      // exists.
      chks_stmt.setString( 1, t_name );
      chks_stmt.setObject( 2, subs_agent, Types.STRUCT);
      chks_stmt.setObject( 3, new Integer(1) );
      chks_stmt.registerOutParameter( 4, Types.NUMERIC);
      chks_stmt.registerOutParameter( 5, Types.VARCHAR);
      chks_stmt.registerOutParameter( 6, Types.VARCHAR);
      chks_stmt.registerOutParameter( 7, Types.VARCHAR);
      chks_stmt.registerOutParameter( 8, Types.NUMERIC);
      chks_stmt.executeQuery();
      subs_exists = chks_stmt.getInt(8);
    }
    catch( SQLException sqlex )
    {
      // On SQLException the cached statement is dropped, so the next call prepares it again. Every
      // Exception raised in the try, including those from AQjmsError, becomes false, so callers
      // cannot tell a failed check from an absent subscriber.
      try{ chks_stmt.close(); }catch( Exception ex1 ) {}
      chks_stmt = null;
      AQjmsOracleDebug.traceEx( 3, "AQjmsSession.checkSubscriberExists-sqlex", sqlex );
      subs_exists = 0;
    }

    catch  (Exception ex)
    {
        AQjmsOracleDebug.traceEx( 3, "AQjmsSession.checkSubscriberExists-ex", ex );
        subs_exists = 0;
    }

    AQjmsOracleDebug.trace( 5, "AQjmsSession.checkSubscriberExists",
                    "exit s_exists="+ subs_exists);
    if (subs_exists == 1)
      return true;
    else
      return false;
  }

  //-----------------------------------------------------------------------
  // creates a TopicReceiver for a JMS Client
  //-----------------------------------------------------------------------
  public synchronized AQjmsTopicReceiver createTopicReceiver( Topic  topic,
                       String name,
                       String selector )
                       throws JMSException
  {
    // Delegates with no payload factory.
    return createTopicReceiver(topic, name, selector, null);
  }

  //-----------------------------------------------------------------------
  // creates a TopicReceiver for a JMS Client with selectors on payload
  //-----------------------------------------------------------------------
  public synchronized AQjmsTopicReceiver createTopicReceiver( Topic  topic,
                       String name,
                       String selector,
                       Object factory )
                       throws JMSException
  {
    AQjmsConsumer        cons = null;
    AQjmsSelector        sel_obj = null;

    checkSessionStarted();

    if( topic == null )
      AQjmsError.throwEx( 166 );

    if ( !(topic instanceof AQjmsDestination) ||
         !((AQjmsDestination)topic).isTopic())
      AQjmsError.throwInvalidDestEx(126);

    //Check if internal/external privileged listener
    if (this.getMessageListener() != null)
      AQjmsError.throwEx( 107,
                 "createTopicReceiver after MessageListener is set" );

    // create selector if one is present
    if(selector != null && !selector.equals(""))
    {
      // The kind is chosen as for queue receivers: factory first, then SYS.ANYDATA, then JMS. The
      // selector is built with the queue constant.
      if (factory != null)
        sel_obj = new AQjmsSelector( selector,
                                          AQjmsConstants.QUEUE,
                                        AQjmsConstants.DESTPLOAD_USERADT, this.is82compatible() );
      else if ( ((AQjmsDestination)topic).getAdtType().
              equalsIgnoreCase("SYS.ANYDATA") )
         sel_obj = new AQjmsSelector( selector,
                                          AQjmsConstants.QUEUE,
                                          AQjmsConstants.DESTPLOAD_ANYDATA, this.is82compatible() );
      else
         sel_obj = new AQjmsSelector( selector,
                                          AQjmsConstants.QUEUE,
                                          AQjmsConstants.DESTPLOAD_JMSTYPE, this.is82compatible() );
    } 

    // A named consumer on the topic is built directly, and no subscription is added to the
    // database.
    cons = new AQjmsConsumer( this, topic,
                              AQjmsConstants.TOPIC,
                              3,
                              name, 
                              factory,
                              sel_obj,
                              null);
    cons_list.put( cons, cons );
    return cons;
  }

  //--------------------------------------------------------------------------------
  //   addDurableSubscriber( topic, subscriber, selector, no_local, factory, remote, transformation )
  //--------------------------------------------------------------------------------
  synchronized TopicSubscriber  addDurableSubscriber(
                   Topic topic, 
                   AQjmsAgent subscriber,
                   AQjmsSelector sel, 
                   boolean no_local, 
                   Object factory,
                   boolean remote_subss,
                   String transformation)
    throws JMSException
  {
    String   subs_name = "";
    String   subs_addr = "";
    Object   subs_prot = null;
    Hashtable table    = null;
    String   t_name = "";

    Connection conn    = null;

    // getDBConnection runs before the argument checks, so a closed session fails with error 131
    // before any argument is examined.
    conn = getDBConnection();

    if( topic == null )
         AQjmsError.throwInvalidDestEx(166);

    if ( !(topic instanceof AQjmsDestination) ||
         !((AQjmsDestination)topic).isTopic())
       AQjmsError.throwInvalidDestEx(126);

    // Check parameters
    if (subscriber == null)
    {
      AQjmsError.throwEx( 105 );
    }

    try
    {
      subs_name   = subscriber.getName();
      subs_addr   = subscriber.getAddress();
      subs_prot   = new Integer( subscriber.getProtocol() );
      t_name      = ((AQjmsDestination)topic).getCompleteName();

      try
      {
        table = (Hashtable)((oracle.jdbc.OracleConnection)conn).getTypeMap();
      }
      catch( Exception e)
      {
        AQjmsError.throwEx( 112 );
      }
      try
      {
        table.put( "SYS.AQ$_AGENT",
                   Class.forName("oracle.AQ.AQOracleAgent") );
      }
      catch( Exception e )
      {
        AQjmsError.throwEx( 146, e );
      }

      AQOracleAgent subs_agent =
          new AQOracleAgent( subs_name, subs_addr, ((Integer)subs_prot).intValue() );

      String sel_str = null;   //selector string

      // A JMS selector supplies its rule through getRule and an ADT selector through getAdtRule.
      // Any other selector type, or no selector, binds null as the rule.
      if( sel != null)        // a selector was supplied
      {
        if ( sel.getSelectorType() == AQjmsConstants.SUBS_RULE )   //JMS rule
        {
           sel_str  = sel.getRule();
           AQjmsOracleDebug.trace( 5, "AQjmsSession.addDurableSubscriber",
                                   "Rule: "+sel_str );
        }
        else if ( sel.getSelectorType() == AQjmsConstants.ADT_RULE) //ADT rule
        {
          sel_str  = sel.getAdtRule();
        }
      }

      {
        // The statement shape is fixed at first prepare: five parameters with the secure flag from
        // version 9200, four with the transformation from 8200, and three otherwise. dbversion
        // does not change within a session, so reuse keeps the right shape.
        if( adds_stmt != null )
        {
          adds_stmt.clearParameters();
        }
        else if (is92compatible() )
        {
           AQjmsOracleDebug.trace( 5, "AQjmsSession.addDurableSubscriber",
                         "before add_sub-92");
           adds_stmt =
             conn.prepareCall("begin dbms_aqjms.aq$_add_subscriber(?, ?, ?, ?, ?); end;");
        }
        else if (is82compatible() )
        {
           AQjmsOracleDebug.trace( 5, "AQjmsSession.addDurableSubscriber",
                         "before add_sub-82");
           adds_stmt =
             conn.prepareCall("begin dbms_aqjms.aq$_add_subscriber(?, ?, ?, ?); end;");
        }
        else
        {
           AQjmsOracleDebug.trace( 5, "AQjmsSession.addDurableSubscriber",
                         "before add_sub-81");
           adds_stmt =
             conn.prepareCall("begin dbms_aqjms.aq$_add_subscriber(?, ?, ?); end;");
        }
      }

      // Binds follow the prepared shape. The transformation is bound only from 8200, and the
      // secure flag (1 or 0) only from 9200.
      adds_stmt.setString( 1, t_name );
      adds_stmt.setObject( 2, subs_agent, Types.STRUCT);
      adds_stmt.setString( 3, sel_str );
      if (is82compatible())
      {
        adds_stmt.setString( 4, transformation );
        if (is92compatible())
        {
          if (((AQjmsDestination)topic).isSecure())
            adds_stmt.setInt( 5, 1 );       // secure queue
          else
            adds_stmt.setInt( 5, 0 );       // not secure
        }
      }

      adds_stmt.execute();

    }
    catch( SQLException sql_ex )
    {
      // After a failure the statement is closed and dropped, so the next call prepares it again.
      // The SQLException is wrapped as an AQjmsException, whose error number the callers test for
      // 24034 and 1031.
      try{adds_stmt.close();}
      catch(Exception e){}
      adds_stmt = null;
      AQjmsOracleDebug.traceEx( 3, "AQjmsSession.addDurableSubscriber", sql_ex );
      throw new AQjmsException( sql_ex );
    }


    AQjmsConsumer        cons = null;

    // A local subscriber gets a named consumer registered in the consumer table. A remote one gets
    // null.
    if (!remote_subss)    // This is not a remote subscriber
    {
      cons = new AQjmsConsumer( this, topic,
                                AQjmsConstants.TOPIC,
                                3,
                                subs_name, 
                                factory,
                                sel,
                                transformation);

      cons_list.put( cons, cons );

      return cons;
    }
    return null;                 //Remote subscribers get no consumer
  }


  //--------------------------------------------------------------------------------
  //   alterDurableSubscriber( topic, subscriber, selector, factory, remote, transformation )
  //--------------------------------------------------------------------------------
  synchronized TopicSubscriber  alterDurableSubscriber(
                   Topic topic,
                   AQjmsAgent subscriber,
                   AQjmsSelector sel,
                   Object factory,
                   boolean remote_subss,
                   String transformation)
    throws JMSException
  {
    String   subs_name = "";
    String   subs_addr = "";
    Object   subs_prot = null;
    Hashtable table    = null;
    String   t_name = "";

    Connection conn    = null;

    // Mirrors addDurableSubscriber but calls aq$_alter_subscriber. Its statement shapes and binds
    // depend on the version in the same way.
    conn = getDBConnection();

    if( topic == null )
         AQjmsError.throwInvalidDestEx(166);

    if ( !(topic instanceof AQjmsDestination) ||
         !((AQjmsDestination)topic).isTopic())
       AQjmsError.throwInvalidDestEx(126);

    // Check parameters
    if (subscriber == null)
    {
      AQjmsError.throwEx( 105 );
    }

    try
    {
      subs_name   = subscriber.getName();
      subs_addr   = subscriber.getAddress();
      subs_prot   = new Integer( subscriber.getProtocol() );
      t_name      = ((AQjmsDestination)topic).getCompleteName();

      try
      {
        table = (Hashtable)((oracle.jdbc.OracleConnection)conn).getTypeMap();
      }
      catch( Exception e)
      {
        AQjmsError.throwEx( 112 );
      }
      try
      {
        table.put( "SYS.AQ$_AGENT",
                   Class.forName("oracle.AQ.AQOracleAgent") );
      }
      catch( Exception e )
      {
        // Unlike the add path, the class lookup failure is reported without its cause.
        AQjmsError.throwEx( 146 );
      }

      AQOracleAgent subs_agent =
          new AQOracleAgent( subs_name, subs_addr, ((Integer)subs_prot).intValue() );

      String sel_str = null;   //selector string

      if( sel != null)        // a selector was supplied
      {
        if ( sel.getSelectorType() == AQjmsConstants.SUBS_RULE )   //JMS rule
        {
           sel_str  = sel.getRule();
           AQjmsOracleDebug.trace( 5, 
               "AQjmsSession.alterDurableSubscriber", "Rule: "+sel_str );
        }
        else if ( sel.getSelectorType() == AQjmsConstants.ADT_RULE) //ADT rule
        {
          sel_str  = sel.getAdtRule();
          AQjmsOracleDebug.trace( 5, 
              "AQjmsSession.alterDurableSubscriber", "Alter Rule: "+sel_str );
        }
      }

      {
        //check for 82 and then prepareStatement.
        if( alts_stmt != null )
        {
          // The cached alter statement is reused or prepared once with five, four or three
          // placeholders according to the version.
          alts_stmt.clearParameters();
        }
        else if (is92compatible() )
        {
           alts_stmt =
             conn.prepareCall("begin dbms_aqjms.aq$_alter_subscriber(?, ?, ?, ?, ?); end;");
        }
        else if (is82compatible() )
        {
           alts_stmt =
             conn.prepareCall("begin dbms_aqjms.aq$_alter_subscriber(?, ?, ?, ?); end;");
        }
        else
        {
           alts_stmt =
             conn.prepareCall("begin dbms_aqjms.aq$_alter_subscriber(?, ?, ?); end;");
        }
      }

      alts_stmt.setString( 1, t_name );
      alts_stmt.setObject( 2, subs_agent, Types.STRUCT);
      alts_stmt.setString( 3, sel_str );
      if (is82compatible())
      {
        alts_stmt.setString( 4, transformation );
        if (is92compatible())
        {
          if (((AQjmsDestination)topic).isSecure())
            alts_stmt.setInt( 5, 1 );       // secure queue
          else
            alts_stmt.setInt( 5, 0 );       // not secure
        }
      }

      // On success a new local consumer is built for the altered subscriber, as in
      // addDurableSubscriber.
      alts_stmt.execute();
      AQjmsOracleDebug.trace( 5, "AQjmsSession.alterDurableSubscriber",
                      "Alter Subscriber" );

    }
    catch( SQLException sql_ex )
    {
      try{alts_stmt.close();}
      catch(Exception e){}
      alts_stmt = null;
      AQjmsOracleDebug.traceEx( 3, "AQjmsSession.alterDurableSubscriber", sql_ex );
      throw new AQjmsException( sql_ex );
    }


    AQjmsConsumer        cons = null;

    if (!remote_subss)    // This is not a remote subscriber
    {
      cons = new AQjmsConsumer( this, topic,
                                AQjmsConstants.TOPIC,
                                3,
                                subs_name,
                                factory,
                                sel,
                                transformation);

      cons_list.put( cons, cons );

      return cons;
    }
    return null;                 //Remote subscribers get no consumer
  }

  //--------------------------------------------------------------------------------
  //	createPublisher( topic )
  //--------------------------------------------------------------------------------
  public synchronized TopicPublisher createPublisher( Topic topic )
        throws JMSException
  {
    AQjmsProducer      prod = null;                // Producer

    checkSessionStarted();

    // A null topic gives a publisher with no fixed topic. A non-null one must be an AQ topic, or
    // error 126 is raised.
    if ( topic != null)
    {
      if (!(topic instanceof AQjmsDestination) ||
          !((AQjmsDestination)topic).isTopic())
       AQjmsError.throwInvalidDestEx(126);
    }

    // Registered in the producer table so close() can close it.
    prod = new AQjmsProducer( this, (AQjmsDestination)topic, AQjmsConstants.TOPIC );
    prod_list.put( prod, prod );

    return prod;
  }

  //--------------------------------------------------------------------------------
  //	createTemporaryTopic()
  //--------------------------------------------------------------------------------
  public synchronized TemporaryTopic createTemporaryTopic() throws JMSException
  {
    AQjmsDestination      topic = null;


    checkSessionStarted();

    // true makes the temporary queue table multi-consumer, so the destination is a topic.
    topic = makeTemporaryQueue( true );
    return topic;
  }

  //-----------------------------------------------------------------
  // unsubscribe( name ), unsubscribe from durable subscription
  //-----------------------------------------------------------------
  public synchronized void unsubscribe( String name )
    throws JMSException
  {
    checkSessionStarted();

    // The name is cut exactly as createDurableSubscriber cut it. Only names subscribed through
    // this session are known; any other name raises InvalidDestinationException 102.
    if (name != null) 
      name = chopit(name);

    if ((name != null) && m_subt.containsKey(name))
    {
      Topic topic = (Topic)m_subt.get(name);
      unsubscribe(topic, name);
      m_subt.remove(name);
    }
    else
      throw new InvalidDestinationException
        ( AQjmsError.getMessage( 102 ) );
  }
  

  //--------------------------------------------------------------------------------
  //	unsubscribe( topic, name ), unsubscribe from durable subscription
  //--------------------------------------------------------------------------------
  public synchronized void unsubscribe( Topic topic, String name )
    throws JMSException
  {

    AQjmsAgent subscriber = null;

    checkSessionStarted();
    getDBConnection();
    if (name == null)
      AQjmsError.throwEx( 116 );
    if (topic == null)
      AQjmsError.throwEx( 166 );
    // Cutting the name again changes nothing for names that are already twenty characters or
    // shorter.
    name = chopit(name);
    if (!(topic instanceof AQjmsDestination) || !((AQjmsDestination)topic).isTopic())
     AQjmsError.throwInvalidDestEx(126);

    if (AQjmsConstants.isJ2eeCompliant())
    {
      // In compliant mode the map entry and the database subscriber are removed together under the
      // map lock, so no other session sees one without the other.
      synchronized( AQjmsClientSubscriberMap.getMapLock() )
      {
        AQjmsClientSubscriberMap.unsubscribeClientSubscriber(jms_conn.getClientID(), name);
        try 
        {
          subscriber = new AQjmsAgent(); 
          subscriber.setName(name);
          removeSubscriber(topic, subscriber);
        }
        catch( SQLException sqlex )
        {
          throw new AQjmsException(sqlex);
        }
      }
    }
    else
    {
      // The agent is identified by name alone for removal.
      try 
      {
        subscriber = new AQjmsAgent(); 
        subscriber.setName(name);
        removeSubscriber(topic, subscriber);
      }
      catch( SQLException sqlex )
      {
        throw new AQjmsException(sqlex);
      }
    }
  }
  
  //--------------------------------------------------------------------------------
  //	unsubscribe( topic, subscriber ), unsubscribe from remote subscription
  //-------------------------------------------------------------------------
  public synchronized void unsubscribe( Topic topic, AQjmsAgent subscriber )
    throws JMSException
  {
    checkSessionStarted();
    // Remote subscribers are removed with the address check done in removeRemoteSubscriber.
    removeRemoteSubscriber(topic, subscriber);
  }

  //--------------------------------------------------------------------------------
  //	removeSubscriber( topic, subscriber)
  //--------------------------------------------------------------------------------
  synchronized void removeSubscriber( Topic topic, AQjmsAgent subscriber)
    throws JMSException
  {
    String   subs_name = "";
    String   subs_addr = "";
    Object   subs_prot = null;
    Hashtable table    = null;
    String   t_name = "";

    Connection conn    = null;

    conn = getDBConnection();

    if( topic == null )
         AQjmsError.throwInvalidDestEx(166);

    if ( !(topic instanceof AQjmsDestination) ||
         !((AQjmsDestination)topic).isTopic())
       AQjmsError.throwInvalidDestEx(126);

    // Check parameters
    if (subscriber == null)
    {
      AQjmsError.throwEx( 105 );
    }

    try
    {
      t_name      = ((AQjmsDestination)topic).getCompleteName();
      subs_name   = subscriber.getName();
      subs_addr   = subscriber.getAddress();
      subs_prot   = new Integer( subscriber.getProtocol() );

      try
      {
        table = (Hashtable)((oracle.jdbc.OracleConnection)conn).getTypeMap();
      }
      catch( Exception e)
      {
        AQjmsError.throwEx( 112 );
      }
      try
      {
        table.put( "SYS.AQ$_AGENT",
                   Class.forName("oracle.AQ.AQOracleAgent") );
      }
      catch( Exception e )
      {
        AQjmsError.throwEx( 146 );
      }

      AQOracleAgent subs_agent =
          new AQOracleAgent( subs_name, subs_addr, ((Integer)subs_prot).intValue() );

      {
        // From 9200 the remove call takes a third parameter, the secure flag. Older versions use
        // the two named parameters queue and subscriber.
        if( rems_stmt != null )
        {
          rems_stmt.clearParameters();
        }
        else if (is92compatible() )
        {
           AQjmsOracleDebug.trace( 5, "AQjmsSession.removeSubscriber",
                         "before remove_sub-92");
           rems_stmt =
             conn.prepareCall("begin dbms_aqjms.aq$_remove_subscriber(?, ?, ?); end;");
        }
        else
        {
           AQjmsOracleDebug.trace( 5, "AQjmsSession.removeSubscriber",
                         "before remove_sub-81");
           rems_stmt =
             conn.prepareCall("begin dbms_aqjms.aq$_remove_subscriber(queue => ?, subscriber => ?); end;");
        }
      }

      rems_stmt.setString( 1, t_name );
      rems_stmt.setObject( 2, subs_agent, Types.STRUCT);
      if (is92compatible())
        if (((AQjmsDestination)topic).isSecure())
           rems_stmt.setInt( 3, 1 );       // secure queue
        else
           rems_stmt.setInt( 3, 0 );       // not secure

      rems_stmt.execute();
    }
    catch( SQLException sql_ex )
    {
      // If close throws, the cached statement stays set. The SQLException is traced and wrapped
      // either way.
      try{rems_stmt.close();
          rems_stmt = null;}
      catch(Exception e){}

      AQjmsOracleDebug.traceEx( 3, "AQjmsSession.removeSubscriber", sql_ex );
      throw new AQjmsException( sql_ex );
    }
  }

  //--------------------------------------------------------------------------------
  //	run()
  //--------------------------------------------------------------------------------
  public void run()      //Not implemented currently
  {
  }

  //-----------------------------------------------------------------------
  // returns the Connection for this session
  //-----------------------------------------------------------------------
  public synchronized Connection getDBConnection() throws JMSException
  {
    // The local variable hides the field. Without a pool the JMS connection's connection is
    // returned, with a pool the session's own.
    Connection      db_conn = null;   //DBConnection


    checkSessionStarted();
    if ( !jms_conn.created_pool && jms_conn.cpool == null )
      db_conn = jms_conn.getDBConnection();
    else
      db_conn = this.db_conn;

    return db_conn;
  }

  //-----------------------------------------------------------------------
  // returns the Type Map for this session
  //-----------------------------------------------------------------------
  public Map getTypeMap() throws JMSException
  {
    Map                type_map = null;       // Type Map
    Connection         conn = null;


    try
    {
      // The type map is returned as the connection gives it. A null map is only traced.
      conn = getDBConnection();
      type_map = ((oracle.jdbc.OracleConnection)conn).getTypeMap();
      if (type_map != null)
        AQjmsOracleDebug.trace( 5, "AQjmsSession.getTypeMap",
                        "typemap found" );
      else
        AQjmsOracleDebug.trace( 5, "AQjmsSession.getTypeMap",
                        "typemap NULL" );
    }
    catch (SQLException sqlex)
    {
      AQjmsOracleDebug.traceEx( 3, "AQjmsSession.getTypeMap", sqlex );
      throw new AQjmsException( sqlex );
    }
    return type_map;
  }

  //-----------------------------------------------------------------------
  //
  //   This method throws a JMSException with error
  //   JMS-131 if the session has been closed
  //-----------------------------------------------------------------------
  private void checkSessionStarted()
    throws JMSException
  {
    // Error 131 is raised as IllegalStateException whenever isSessionClosed reports true.
    if(isSessionClosed())
     AQjmsError.throwIllegalStateEx( 131, null);
  }

  public synchronized AQjmsConnection getJmsConnection() throws JMSException
  {
    // jms_conn may already have been cleared by isSessionClosed, but then the check has thrown.
    checkSessionStarted();
    return jms_conn;
  }

  //-----------------------------------------------------------------------
  //
  //  OracleSession specific interface - create QueueTable
  //          
  //-----------------------------------------------------------------------
  public synchronized AQQueueTable
      createQueueTable(String queue_owner,
                       String queue_table,
                       AQQueueTableProperty queue_table_prop)
      throws JMSException
  {
    AQQueueTable        queueTable = null;         //Newly created QueueTable
    AQOracleSession     oracleSession = null;      //AQ Oracle session
    Connection          conn = null;               //Connection

    conn = getDBConnection();

    try
    {
      // The AQ session wraps the same database connection and is not closed here.
      oracleSession =  new AQOracleSession( conn );
      queueTable = oracleSession.createQueueTable( queue_owner, queue_table,
                                                   queue_table_prop) ;
    }
    catch( AQException aqex )
    {
      AQjmsOracleDebug.traceEx( 3, "AQjmsSession.createQueueTable", aqex );
      throw new AQjmsException(aqex);
    }

    return queueTable;
  }

  //-----------------------------------------------------------------------
  //
  //  AQjmsSession specific interface - get QueueTable
  //-----------------------------------------------------------------------
  public synchronized AQQueueTable getQueueTable( String  queue_owner,
             String queue_table )
  throws JMSException
  {
    AQQueueTable        queueTable = null;         //Looked up QueueTable
    AQOracleSession     oracleSession = null;      //AQ Oracle session
    Connection          conn = null;               //Connection

    conn = getDBConnection();

    try
    {
      oracleSession =  new AQOracleSession( conn );
      queueTable = oracleSession.getQueueTable( queue_owner, queue_table );
    }
    catch( AQException aqex )
    {
      AQjmsOracleDebug.traceEx( 3, "AQjmsSession.getQueueTable", aqex );
      throw new AQjmsException(aqex);
    }

    return queueTable;
  }



  //-----------------------------------------------------------------------
  //  AQjmsSession method to create Queue
  //-----------------------------------------------------------------------
  public synchronized Queue  createQueue( AQQueueTable queueTable,
                                          String queueName ,
                                          AQjmsDestinationProperty 
                                          queueProperty)
         throws JMSException
  {
    AQOracleQueue          q = null;
    AQjmsDestination       dest = null;
    AQOracleSession        oracleSession = null;
    Connection             conn = null;
    AQOracleQueueTable     oQueueTable = null;
    conn = getDBConnection();

    if( queueProperty == null) 
      AQjmsError.throwEx( 121 );       // Destination properties null

    if( queueTable == null )           // Queue Table null
      AQjmsError.throwEx( 187 );
      

    try 
    {
      // A queue needs a single-consumer queue table; a multi-consumer table gives error 144.
      oQueueTable = (AQOracleQueueTable) queueTable;

      // A queue needs a single consumer queue table
      if ( oQueueTable.isMulticonsumerEnabled() )
        AQjmsError.throwEx( 144 );

      oracleSession =  new AQOracleSession( conn );

      q = oracleSession.createQueue( queueTable,
                                                    queueName,
                                                    queueProperty);

            // The destination is built from the queue's stored properties and the table's secure
            // flag. The AQ queue and AQ session are closed before returning.
            AQjmsDestinationProperty myprop = 
         new  AQjmsDestinationProperty(q.getProperty(true));

      dest = new AQjmsDestination( q.getOwner(), q.getName(),
                 AQjmsConstants.QUEUE, q.getPayloadType(),
           q.getObjectPayloadType(),
           myprop,
           q.getQueueTableName(),
           queueTable.isSecure() );
      q.close();
      oracleSession.close();
    }
    catch( AQException aqex )
    {
      AQjmsOracleDebug.traceEx( 3, "AQjmsSession.createQueue", aqex );
      throw new AQjmsException(aqex);
    }

    return dest;

  }


  //-----------------------------------------------------------------------
  //
  //  RDBMS Interface for creating Topic
  //-----------------------------------------------------------------------
  public synchronized Topic createTopic( AQQueueTable queueTable,
                                        String topicName,
                          AQjmsDestinationProperty
                                         topicProperty)
         throws JMSException
  {
    AQOracleQueue          q = null;
    AQjmsDestination       dest = null;
    AQOracleSession        oracleSession = null;
    Connection             conn = null;
    AQOracleQueueTable     oQueueTable = null;
    AQjmsDestinationProperty  myprop;
    conn = getDBConnection();
 
    if ( queueTable == null )   // Queue Table null
      AQjmsError.throwEx( 187 );
 
    if ( topicProperty == null)
      AQjmsError.throwEx( 121 );       // Destination properties null

    try
    {
      oQueueTable = (AQOracleQueueTable) queueTable;

      // Check if exception queue is of invalid type
      if ( topicProperty.getQueueType() == AQjmsConstants.EXCEPTION )
               AQjmsError.throwEx( 151 );

      // Since createTopic method is used, queue table should have multi consumer
      // property set.
      if ( !oQueueTable.isMulticonsumerEnabled() )
        AQjmsError.throwEx( 142 );

      oracleSession = new  AQOracleSession ( conn );
      q = oracleSession.createQueue(queueTable,
                               topicName, topicProperty);
      AQjmsOracleDebug.trace
                  (5, "AQjmsSession.createTopic", "Queue table: " + 
       q.getQueueTableName() );

      myprop = new AQjmsDestinationProperty( q.getProperty(true) );

      dest = new AQjmsDestination( q.getOwner(), q.getName(),
                 AQjmsConstants.TOPIC, q.getPayloadType(),
           q.getObjectPayloadType(), 
           myprop,
           q.getQueueTableName(),
           queueTable.isSecure());
      q.close();
      oracleSession.close();
    }
    catch( AQException aqex )
    {
      AQjmsOracleDebug.traceEx( 5, "AQjmsSession.createTopic", aqex );
      throw new AQjmsException(aqex);
    }

    return dest;

  }

  //-----------------------------------------------------------------------
  //
  //  RDBMS Interface for get Queue
  //-----------------------------------------------------------------------
  public synchronized Queue getQueue( String  queue_owner,
                                      String  queue_name )
         throws JMSException
  {
    AQOracleQueue          q = null;
    AQjmsDestination       dest = null;
    AQOracleSession        oracleSession = null;
    Connection             conn = null;
    AQjmsDestinationProperty           queue_property = null;

    conn = getDBConnection();


    try 
    {
      oracleSession =  new AQOracleSession( conn );
      
      q = oracleSession.getQueue( queue_owner,
                 queue_name);

      // Create destination  
      queue_property = new AQjmsDestinationProperty(q.getProperty(true));
      dest = new AQjmsDestination( q.getOwner(), q.getName(),
                 AQjmsConstants.QUEUE, q.getPayloadType(),
           q.getObjectPayloadType(),
           queue_property,
           q.getQueueTableName(),
           q.isSecure());
      // The queue table is looked up only to check its consumer mode. A multi-consumer table is
      // rejected with error 130 unless the queue is an exception queue, which may be used as a
      // queue.
      AQQueueTable qt = getQueueTable( q.getOwner(), q.getQueueTableName() );
      q.close();
      oracleSession.close();

      // If the target queue is of type multiconsumer, throw an exception
      if ( ((AQOracleQueueTable)qt).isMulticonsumerEnabled() && 
           queue_property.getQueueType() != AQjmsConstants.EXCEPTION)
        AQjmsError.throwEx( 130 );
      ((AQOracleQueueTable)qt).getAQSession().close();

    }
    catch( AQException aqex )
    {
      AQjmsOracleDebug.traceEx( 5, "AQjmsSession.getQueue", aqex );
      throw new AQjmsException(aqex);
    }

    return dest;

  }


  //-----------------------------------------------------------------------
  // For internal use only. Shouldn't be part of java doc
  //-----------------------------------------------------------------------
  public Destination getJmsDestination( AQOracleQueue q )
         throws JMSException
  {
    AQjmsDestination       dest = null;
    getDBConnection();
 
    try 
    {

      // Only the six JMS payload types give a destination; any other payload returns null. A
      // multi-consumer queue that is not an exception queue becomes a topic, and everything else
      // becomes a queue.
      String jms_type = q.getObjectPayloadType();

      // Return a JMS Destination; null for non JMS payloads
      if ( jms_type.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE") ||
           jms_type.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE") ||
           jms_type.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") ||
           jms_type.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE") ||
           jms_type.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE") ||
           jms_type.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
      {
        // Create destination

        AQjmsOracleDebug.trace(5, "AQjmsSession.getJmsDestination",
                      "before newAQjmsDestProp");

        AQjmsDestinationProperty myprop = 
       new  AQjmsDestinationProperty(q.getProperty(true));
        if (q.isMultiConsumer() && 
            myprop.getQueueType() != AQjmsConstants.EXCEPTION)
          dest = new AQjmsDestination( q.getOwner(), q.getName(),
             AQjmsConstants.TOPIC, q.getPayloadType(),
             q.getObjectPayloadType(), myprop, 
             q.getQueueTableName(), q.isSecure() );
        else
          dest = new AQjmsDestination( q.getOwner(), q.getName(),
           AQjmsConstants.QUEUE, q.getPayloadType(),
           q.getObjectPayloadType(), myprop, 
           q.getQueueTableName(), q.isSecure() );
      }
    }
    catch( AQException aqex )
    {
      AQjmsOracleDebug.traceEx( 5, "AQjmsSession.geJmsDestination", aqex );
      throw new AQjmsException(aqex);
    }

    return dest;

  }


  //-----------------------------------------------------------------------
  //
  //  RDBMS Interface for get Topic
  //-----------------------------------------------------------------------
  public synchronized Topic getTopic( String  topic_owner,
                                      String  topic_name )
         throws JMSException
  {
    AQOracleQueue          q = null;
    AQjmsDestination       dest = null;
    AQOracleSession        oracleSession = null;
    Connection             conn = null;
    AQjmsDestinationProperty           topic_property = null;
    conn = getDBConnection();
 
    try 
    {
      oracleSession = new AQOracleSession( conn );
      q = oracleSession.getQueue( topic_owner,
                 topic_name);

      // Create destination  
      topic_property = new AQjmsDestinationProperty(q.getProperty(true));
      dest = new AQjmsDestination( q.getOwner(), q.getName(),
                 AQjmsConstants.TOPIC, q.getPayloadType(),
           q.getObjectPayloadType(),
           topic_property, 
           q.getQueueTableName(), q.isSecure() );
      // The looked-up queue must live in a multi-consumer table, or error 142 is raised after the
      // queue and session have been closed.
      AQQueueTable qt = getQueueTable(q.getOwner(), q.getQueueTableName());
      q.close();
      oracleSession.close();

      // If queue table type is non-multiconsumer, throw an exception
      if ( !((AQOracleQueueTable)qt).isMulticonsumerEnabled() )
            AQjmsError.throwEx( 142 );
      ((AQOracleQueueTable)qt).getAQSession().close();
    }
    catch( AQException aqex )
    {
      AQjmsOracleDebug.traceEx( 5, "AQjmsSession.getTopic", aqex );
      throw new AQjmsException(aqex);
    }

    return dest;

  }

  //-----------------------------------------------------------------------
  //
  //  Check if session is closed
  //-----------------------------------------------------------------------
  boolean isSessionClosed()
    throws JMSException
  {
    boolean closeSession = false;
    // Checks run in order: the close flag, a cleared jms_conn, then the connection. Without a pool
    // the JMS connection's state decides. With a pool the session's own connection decides, and an
    // error while asking counts as closed.
    if(close_in_progress == true)
    {
      closeSession = true;
      return closeSession;
    }
    if(jms_conn == null)
      closeSession = true;
    else
    {
      // If using the AQjmsQueueReceiver, or AQjmsTopicSubscriber
      // constructors, then we don't have a pool or a connection
      // belonging to this session. Hence we close the session
      // if we have closed the connection associated with us. 
      if ( !jms_conn.created_pool && jms_conn.cpool == null )
      {
        if( jms_conn.isConnectionClosed() )
          closeSession = true;
        else
          closeSession = false;
      }
      // The session's connection is from a connection
      // pool. So we check if that connection is closed.
      else
      {
        // With a pool but a null db_conn, closeSession stays false.
        if(db_conn != null)
        {
          try
          {
            if( db_conn.isClosed())
              closeSession = true;
            else
              closeSession = false;
          }
          catch (Exception ex) // Unlikely that we will hit this.
          {
            closeSession = true;
          }
        }
      }

      // Once closed is detected, jms_conn is cleared, so later calls return true at once without
      // asking the connection again.
      if (closeSession == true)
        jms_conn = null;
    }

    return closeSession;
  }


  //-----------------------------------------------------------------------
  //
  //  Returns the check close interval
  //-----------------------------------------------------------------------
  int getCloseCheckInterval()
  {
    return cl_check_interval;
  }

  //-----------------------------------------------------------------------
  //
  //  Set the check close interval
  //-----------------------------------------------------------------------
  public synchronized void setCloseCheckInterval(int seconds)
      throws JMSException
  {
    // Values below MIN_CLOSE_CHK_INTERVAL raise error 123 with the minimum as the message
    // argument.
    if (seconds >= AQjmsConstants.MIN_CLOSE_CHK_INTERVAL)
      cl_check_interval = seconds;
    else
      AQjmsError.throwEx(123, Integer.toString(AQjmsConstants.MIN_CLOSE_CHK_INTERVAL));
  }

  //-----------------------------------------------------------------------
  //
  //  AQjmsSession specific method to grantSystemPrivilege
  //
  //-----------------------------------------------------------------------
  public void grantSystemPrivilege(String privilege, String grantee,
                                    boolean admin_option)
          throws JMSException
  {
    AQOracleSession          aq_session = null; 
    Connection               conn = null;              

    conn = getDBConnection();

    try
    {
      // A short-lived AQ session wraps the connection for the admin call and is closed on success.
      aq_session =  new AQOracleSession( conn );
      AQOracleAdmin.grantSystemPrivilege( aq_session, privilege, 
                                          grantee, admin_option );
      aq_session.close();
    }
    catch( AQException aqex )
    {
      AQjmsOracleDebug.traceEx( 3, "AQjmsSession.grantSystemPrivilege",
                              aqex );
      throw new AQjmsException(aqex);
    }
  }

  //-----------------------------------------------------------------------
  //
  //  AQjmsSession specific method to revokeSystemPrivilege
  //
  //-----------------------------------------------------------------------
  public void revokeSystemPrivilege(String privilege, String revokee)
          throws JMSException
  {
    AQOracleSession        aq_session = null; 
    Connection             conn = null;              
 
    conn = getDBConnection();

    try
    {
      // As with grantSystemPrivilege, the AQ session is closed only on success.
      aq_session =  new AQOracleSession( conn );
      AQOracleAdmin.revokeSystemPrivilege(aq_session, privilege, revokee);
      aq_session.close();
    }
    catch( AQException aqex )
    {
      AQjmsOracleDebug.traceEx( 3, "AQjmsSession.revokeSystemPrivilege", aqex );
      throw new AQjmsException(aqex);
    }
 
  }


  //-----------------------------------------------------------------------
  //
  //  AQjmsSession specific method to create_aq_agent 
  //
  //-----------------------------------------------------------------------
  public void createAQAgent(String agent_name)
        throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsSession.createAQAgent-1", "entry");
    // Delegates with HTTP and SMTP disabled and no certificate location.
    createAQAgent( agent_name, false, false, null );
    AQjmsOracleDebug.trace(4, "AQjmsSession.createAQAgent-1", "exit");
  }
  public void createAQAgent(String agent_name, 
                            boolean enable_http, boolean enable_smtp,
                            String certificate_location)
          throws JMSException
  {
    String enable_http_str = "false";
    String enable_smtp_str = "false";
    Connection           conn = null;              
    CallableStatement    crag_stmt = null;  //For create_aq_agent 

    AQjmsOracleDebug.trace(4, "AQjmsSession.createAQAgent-2", "entry");
    
    // Check parameter
    if (agent_name == null) AQjmsError.throwEx(229, "agent_name");

    // If enable http is set
    if (enable_http) enable_http_str = "true";
    if (enable_smtp) enable_smtp_str = "true";

    try
    {
      conn = getDBConnection();
      crag_stmt =  conn.prepareCall("begin dbms_aqadm.create_aq_agent" +
                    "(agent_name=> ?, certificate_location => ?," +
                    " enable_http => "+
                    enable_http_str+", enable_smtp => " +
                    enable_smtp_str + "); end;");

      // Set the values ...
      crag_stmt.setString(1, agent_name);
      crag_stmt.setString(2, certificate_location);
      crag_stmt.execute();
      // The statement is not cached; it is closed after execution, and a close failure is ignored.
      try
      {
        crag_stmt.close();
      }
      catch( Exception e)
      {}
      
    }
    catch ( SQLException sqlx )
    {
      try{crag_stmt.close();}catch( Exception e)
      {}
      throw new AQjmsException(sqlx);
    }
    AQjmsOracleDebug.trace(4, "AQjmsSession.createAQAgent-2", "exit");
  }


  //-----------------------------------------------------------------------
  //
  //  AQjmsSession specific method to alter_aq_agent
  //
  //-----------------------------------------------------------------------
  public void alterAQAgent(String agent_name, 
                            boolean enable_http, boolean enable_smtp,
                            String certificate_location)
          throws JMSException
  {
    String enable_http_str = "false";
    String enable_smtp_str = "false";
    Connection           conn = null;              
    CallableStatement    alag_stmt = null;  //For alter_aq_agent 

    AQjmsOracleDebug.trace(4, "AQjmsSession.alterAQAgent", "entry");
    
    // Check parameter
    if (agent_name == null) AQjmsError.throwEx(229, "agent_name");

    // If enable http is set
    if (enable_http) enable_http_str = "true";
    if (enable_smtp) enable_smtp_str = "true";

    try
    {
      conn = getDBConnection();
      // Same form as createAQAgent but calls alter_aq_agent, so all four settings are replaced at
      // once.
      alag_stmt =  conn.prepareCall("begin dbms_aqadm.alter_aq_agent" +
                    "(agent_name=> ?, certificate_location => ?," +
                    " enable_http => "+
                    enable_http_str+", enable_smtp => " +
                    enable_smtp_str + "); end;");

      // Set the values ...
      alag_stmt.setString(1, agent_name);
      alag_stmt.setString(2, certificate_location);
      alag_stmt.execute();
      try
      {
        alag_stmt.close();
      }
      catch( Exception e)
      {}
      
    }
    catch ( SQLException sqlx )
    {
      try{alag_stmt.close();}catch( Exception e)
      {}
      throw new AQjmsException(sqlx);
    }
    AQjmsOracleDebug.trace(4, "AQjmsSession.alterAQAgent", "exit");
  }


  //-----------------------------------------------------------------------
  //
  //  AQjmsSession specific method to drop_aq_agent
  //
  //-----------------------------------------------------------------------
  public void dropAQAgent(String agent_name)
          throws JMSException
  {
    Connection           conn = null;              
    CallableStatement    drag_stmt = null;  //For drop_aq_agent

    AQjmsOracleDebug.trace(4, "AQjmsSession.dropAQAgent", "entry");
    
    // Check parameter
    if (agent_name == null) AQjmsError.throwEx(229, "agent_name");

    try
    {
      conn = getDBConnection();
      // Only the agent name is bound. A null name is rejected earlier with error 229.
      drag_stmt =  conn.prepareCall("begin dbms_aqadm.drop_aq_agent" +
                    "(agent_name=> ? ); end;");

      // Set the values ...
      drag_stmt.setString(1, agent_name);
      drag_stmt.execute();
      try
      {
        drag_stmt.close();
      }
      catch( Exception e)
      {}
      
    }
    catch ( SQLException sqlx )
    {
      try{drag_stmt.close();}catch( Exception e)
      {}
      throw new AQjmsException(sqlx);
    }
    AQjmsOracleDebug.trace(4, "AQjmsSession.dropAQAgent", "exit");
  }



  //-----------------------------------------------------------------------
  //
  //  AQjmsSession specific method to enable_db_access
  //
  //-----------------------------------------------------------------------
  public void enableDBAccess(String agent_name,
              String database_username)
          throws JMSException
  {
    Connection           conn = null;              
    CallableStatement    edag_stmt = null;  //For enable_db_access

    AQjmsOracleDebug.trace(4, "AQjmsSession.enableDBAccess", "entry");
    
    // Check parameter
    if (agent_name == null) AQjmsError.throwEx(229, "agent_name");
    if (database_username == null) AQjmsError.throwEx(229, "db_username");

    try
    {
      conn = getDBConnection();
      // Both the agent name and the database user name are required.
      edag_stmt =  conn.prepareCall("begin dbms_aqadm.enable_db_access" +
                    "(agent_name=> ?, db_username => ? ); end;");

      // Set the values ...
      edag_stmt.setString(1, agent_name);
      edag_stmt.setString(2, database_username);
      edag_stmt.execute();
      try
      {
        edag_stmt.close();
      }
      catch( Exception e)
      {}
      
    }
    catch ( SQLException sqlx )
    {
      try{edag_stmt.close();}catch( Exception e)
      {}
      throw new AQjmsException(sqlx);
    }
    AQjmsOracleDebug.trace(4, "AQjmsSession.enableDBAccess", "exit");
  }


  //-----------------------------------------------------------------------
  //
  //  AQjmsSession specific method to disable_db_access
  //
  //-----------------------------------------------------------------------
  public void disableDBAccess(String agent_name, 
              String database_username)
          throws JMSException
  {
    Connection           conn = null;              
    CallableStatement    didag_stmt = null;  //For disable_db_access

    AQjmsOracleDebug.trace(4, "AQjmsSession.disableDBAccess", "entry");
    
    // Check parameter
    if (agent_name == null) AQjmsError.throwEx(229, "agent_name");
    if (database_username == null) AQjmsError.throwEx(229, "db_username");

    try
    {
      conn = getDBConnection();
      // Mirrors enableDBAccess but calls disable_db_access.
      didag_stmt =  conn.prepareCall("begin dbms_aqadm.disable_db_access" +
                    "(agent_name=> ?, db_username => ? ); end;");

      // Set the values ...
      didag_stmt.setString(1, agent_name);
      didag_stmt.setString(2, database_username);
      didag_stmt.execute();
      try
      {
        didag_stmt.close();
      }
      catch( Exception e)
      {}
      
    }
    catch ( SQLException sqlx )
    {
      try{didag_stmt.close();}catch( Exception e)
      {}
      throw new AQjmsException(sqlx);
    }
    AQjmsOracleDebug.trace(4, "AQjmsSession.disableDBAccess", "exit");
  }

  public boolean isDeqStmtCachingEnabled()
  {
    return this.cache_deq_stmt;
  }

  public void setDeqStmtCachingFlag(boolean flag)
  {
      this.cache_deq_stmt = flag;
  }

  public void bindAgent(AQjmsAgent subscriber, String certificate_location ) 
              throws JMSException
  {          
    String subs_name      = "";
    String subs_addr      = "";
    Object subs_prot      = null;
    Hashtable table    = null;
    Connection conn    = null;

    conn = getDBConnection();

    // Check parameters
    if (subscriber == null)
      AQjmsError.throwEx( 105 );

    try
    {
      subs_name       = subscriber.getName();
      subs_addr       = subscriber.getAddress();
      subs_prot       = new Integer( subscriber.getProtocol() );

      try
      {
        // The same type map registration as the subscriber methods, so the agent binds as a
        // STRUCT.
        table = (Hashtable)((oracle.jdbc.OracleConnection)conn).getTypeMap();
      }
      catch( Exception e)
      {
        AQjmsError.throwEx( 112 );
      }
      try
      {
        table.put( "SYS.AQ$_AGENT",
                   Class.forName("oracle.AQ.AQOracleAgent") );
      }
      catch( Exception e ){
        AQjmsError.throwEx( 146, e );
      }

      AQOracleAgent subs_agent =
          new AQOracleAgent( subs_name, subs_addr, ((Integer)subs_prot).intValue() );

      {
        // The cached bind statement is prepared once and reused with cleared parameters, then
        // closed and dropped after any SQLException.
        if(bind_stmt != null )
           bind_stmt.clearParameters();
        else
           bind_stmt = conn.prepareCall("begin dbms_aq.bind_agent(agent=>?, certificate_location=>?); end;");
      }

      bind_stmt.setObject( 1, subs_agent, Types.STRUCT );
      bind_stmt.setString( 2, certificate_location);
      bind_stmt.execute();
    }
    catch( SQLException sql_ex )
    {
      try{bind_stmt.close();}
      catch(Exception e){}
      bind_stmt = null;
      throw new AQjmsException( sql_ex );
    }
  }
  //---------------------------------------------------------------------------------
  //      unbindAgent()
  //---------------------------------------------------------------------------------

  public void unbindAgent(AQjmsAgent subscriber)
              throws JMSException
  {
    String subs_name      = "";
    String subs_addr      = "";
    Object subs_prot      = null;
    Hashtable table    = null;
    Connection conn    = null;

    conn = getDBConnection();

    // Check parameters
    if (subscriber == null)
      AQjmsError.throwEx( 105 );

    try
    {
      subs_name       = subscriber.getName();
      subs_addr       = subscriber.getAddress();
      subs_prot       = new Integer( subscriber.getProtocol() );

      try
      {
        table = (Hashtable)((oracle.jdbc.OracleConnection)conn).getTypeMap();
      }
      catch( Exception e)
      {
        AQjmsError.throwEx( 112 );
      }
      try
      {
        table.put( "SYS.AQ$_AGENT",
                   Class.forName("oracle.AQ.AQOracleAgent") );
      }
      catch( Exception e ){
        AQjmsError.throwEx( 146, e );
      }

      AQOracleAgent subs_agent =
          new AQOracleAgent( subs_name, subs_addr, ((Integer)subs_prot).intValue() );

      {
        // The cached unbind statement takes only the agent STRUCT.
        if(ubnd_stmt != null )
           ubnd_stmt.clearParameters();
        else
           ubnd_stmt = conn.prepareCall("begin dbms_aq.unbind_agent(agent=>?); end;");
      }
        ubnd_stmt.setObject( 1, subs_agent, Types.STRUCT );
      ubnd_stmt.execute();
    }
    catch( SQLException sql_ex )
    {
      try{ubnd_stmt.close();}
      catch(Exception e){}
      ubnd_stmt = null;
      throw new AQjmsException( sql_ex );
    }

  }


  void closeQueueBrowser( AQjmsQueueBrowser browser )
  {
    try
    {
      // Called by a browser as it closes, so the session stops tracking it. A missing browser is a
      // no-op.
      qbrowser_list.remove(browser);
    }
    catch(Exception e)
    {}
  }

  void closeTopicBrowser( AQjmsTopicBrowser browser )
  {
    try
    {
      tbrowser_list.remove(browser);
    }
    catch(Exception e)
    {}
  }
 
 OracleCallableStatement getTextStmt() throws SQLException
 { 
    if ( st_text == null )
    {
      // From 8200 the call has nineteen binds, adding signature and transformation after msgid.
      // Older versions have seventeen. raw_user_data is a fixed null in both, not a placeholder.
      // The statements use db_conn directly, with no closed-session check.
      if( this.is82compatible() )
        st_text = (OracleCallableStatement)db_conn.prepareCall(
       "begin dbms_aqin.aq$_jms_enqueue_text_message( "+
       "queue_name => ?, sender_name => ?, "+
       "sender_addr => ?, sender_protocol => ?, "+
       "original_msgid => ?, correlation => ?, "+
       "visibility => ?, priority => ?, "+
       "delay => ?, expiration=> ?, relative_msgid => ?, "+
       "sequence_deviation => ?, exception_queue => ?, "+
       "payload_type => ?, raw_user_data => null, "+
       "text_message => ?, recipients => ?, msgid => ?, "+
       "signature => ?, transformation=> ? ); end; ");
      else
        st_text = (OracleCallableStatement)db_conn.prepareCall(
       "begin dbms_aqin.aq$_jms_enqueue_text_message( "+
       "queue_name => ?, sender_name => ?, "+
       "sender_addr => ?, sender_protocol => ?, "+
       "original_msgid => ?, correlation => ?, "+
       "visibility => ?, priority => ?, "+
       "delay => ?, expiration=> ?, relative_msgid => ?, "+
       "sequence_deviation => ?, exception_queue => ?, "+
       "payload_type => ?, raw_user_data => null, "+
       "text_message => ?, recipients => ?, msgid => ? ); end; ");

    } 
    else
    {
      st_text.clearParameters();
    }
    return st_text;
 
 }
 
 OracleCallableStatement getMapStmt() throws SQLException
 {
    if ( st_map == null )
    {
      // Same layout as the text statement, with map_message as bind fifteen.
      if( this.is82compatible() )
        st_map = (OracleCallableStatement)db_conn.prepareCall(
       "begin dbms_aqin.aq$_jms_enqueue_map_message( "+
       "queue_name => ?, sender_name => ?, "+
       "sender_addr =>?, sender_protocol => ?, "+
       "original_msgid => ?, correlation => ?, "+
       "visibility => ?, priority => ?, "+
       "delay => ?, expiration=> ?, relative_msgid => ?, "+
       "sequence_deviation => ?, exception_queue => ?, "+
       "payload_type => ?, raw_user_data => null, "+
       "map_message => ?, recipients => ?, msgid => ?, "+
       "signature => ?, transformation => ?); end; ");
      else
        st_map = (OracleCallableStatement)db_conn.prepareCall(
       "begin dbms_aqin.aq$_jms_enqueue_map_message( "+
       "queue_name => ?, sender_name => ?, "+
       "sender_addr =>?, sender_protocol => ?, "+
       "original_msgid => ?, correlation => ?, "+
       "visibility => ?, priority => ?, "+
       "delay => ?, expiration=> ?, relative_msgid => ?, "+
       "sequence_deviation => ?, exception_queue => ?, "+
       "payload_type => ?, raw_user_data => null, "+
       "map_message => ?, recipients => ?, msgid => ? ); end; ");

    }
    else
    {
      st_map.clearParameters();
    }
    return st_map;

 }

 OracleCallableStatement getStreamStmt() throws SQLException
 {
    if ( st_stream == null )
    {
      // Same layout, with stream_message as bind fifteen.
      if( this.is82compatible() )
        st_stream = (OracleCallableStatement)db_conn.prepareCall(
       "begin dbms_aqin.aq$_jms_enqueue_stream_message( "+
       "queue_name => ?, sender_name => ?, "+
       "sender_addr=> ?, sender_protocol => ?, "+
       "original_msgid => ?, correlation => ?, "+
       "visibility => ?, priority => ?, "+
       "delay => ?, expiration=> ?, relative_msgid => ?, "+
       "sequence_deviation => ?, exception_queue => ?, "+
       "payload_type => ?, raw_user_data => null, "+
       "stream_message => ?, recipients => ?, msgid => ?, "+
       "signature => ?, transformation => ?); end; ");
      else
        st_stream = (OracleCallableStatement)db_conn.prepareCall(
       "begin dbms_aqin.aq$_jms_enqueue_stream_message( "+
       "queue_name => ?, sender_name => ?, "+
       "sender_addr=> ?, sender_protocol => ?, "+
       "original_msgid => ?, correlation => ?, "+
       "visibility => ?, priority => ?, "+
       "delay => ?, expiration=> ?, relative_msgid => ?, "+
       "sequence_deviation => ?, exception_queue => ?, "+
       "payload_type => ?, raw_user_data => null, "+
       "stream_message => ?, recipients => ?, msgid => ? ); end; ");
    }
    else
    {
      st_stream.clearParameters();
    }
    return st_stream;

 }

 OracleCallableStatement getBytesStmt() throws SQLException
 {
    if ( st_bytes == null )
    {
      // Same layout, with bytes_message as bind fifteen.
      if( this.is82compatible() )
        st_bytes = (OracleCallableStatement)db_conn.prepareCall(
       "begin dbms_aqin.aq$_jms_enqueue_bytes_message( "+
       "queue_name => ?, sender_name => ?, "+
       "sender_addr => ?, sender_protocol => ?, "+
       "original_msgid => ?, correlation => ?, "+
       "visibility => ?, priority => ?, "+
       "delay => ?, expiration=> ?, relative_msgid => ?, "+
       "sequence_deviation => ?, exception_queue => ?, "+
       "payload_type => ?, raw_user_data => null, "+
       "bytes_message => ?, recipients => ?, msgid => ?, "+
       "signature => ?, transformation => ? ); end; ");
      else
        st_bytes = (OracleCallableStatement)db_conn.prepareCall(
       "begin dbms_aqin.aq$_jms_enqueue_bytes_message( "+
       "queue_name => ?, sender_name => ?, "+
       "sender_addr => ?, sender_protocol => ?, "+
       "original_msgid => ?, correlation => ?, "+
       "visibility => ?, priority => ?, "+
       "delay => ?, expiration=> ?, relative_msgid => ?, "+
       "sequence_deviation => ?, exception_queue => ?, "+
       "payload_type => ?, raw_user_data => null, "+
       "bytes_message => ?, recipients => ?, msgid => ? ); end; ");

    }
    else
    {
      st_bytes.clearParameters();
    }
    return st_bytes;
 }

 OracleCallableStatement getObjectStmt() throws SQLException
 {
    if ( st_object == null )
    {
      // Same layout, with object_message as bind fifteen.
      if( this.is82compatible() )
        st_object = (OracleCallableStatement)db_conn.prepareCall(
       "begin dbms_aqin.aq$_jms_enqueue_object_message( "+
       "queue_name => ?, sender_name => ?, "+
       "sender_addr=> ?, sender_protocol => ?, "+
       "original_msgid => ?, correlation => ?, "+
       "visibility => ?, priority => ?, "+
       "delay => ?, expiration=> ?, relative_msgid => ?, "+
       "sequence_deviation => ?, exception_queue => ?, "+
       "payload_type => ?, raw_user_data => null, "+
       "object_message => ?, recipients => ?, msgid => ?, "+
       "signature => ?, transformation => ? ); end; ");
      else
        st_object = (OracleCallableStatement)db_conn.prepareCall(
       "begin dbms_aqin.aq$_jms_enqueue_object_message( "+
       "queue_name => ?, sender_name => ?, "+
       "sender_addr=> ?, sender_protocol => ?, "+
       "original_msgid => ?, correlation => ?, "+
       "visibility => ?, priority => ?, "+
       "delay => ?, expiration=> ?, relative_msgid => ?, "+
       "sequence_deviation => ?, exception_queue => ?, "+
       "payload_type => ?, raw_user_data => null, "+
       "object_message => ?, recipients => ?, msgid => ? ); end; ");

    }
    else
    {
      st_object.clearParameters();
    }
    return st_object;
 }
 
 OracleCallableStatement getAdtStmt() throws SQLException
 {
    if ( st_adt == null )
    {
      // Here msgid is bind sixteen and recipients bind seventeen, the reverse of the JMS message
      // statements. From 8200 signature and transformation make nineteen binds, otherwise
      // seventeen.
      if( this.is82compatible() )
        st_adt = (OracleCallableStatement)db_conn.prepareCall(
       "begin dbms_aqin.aq$_enqueue_obj( "+
       "queue_name => ?, sender_name => ?, "+
       "sender_addr => ?, sender_protocol => ?, "+
       "original_msgid => ?, correlation => ?, "+
       "visibility => ?, priority=> ?, "+
       "delay => ?, expiration=> ?, relative_msgid => ?, "+     
       "sequence_deviation => ?,exception_queue => ?, "+
       "payload_type => ?, raw_user_data => null, "+
       "object_user_data => ?, msgid => ?, "+
       "recipients => ?, signature => ?, "+
       "transformation => ? ); end; ");
      else
        st_adt = (OracleCallableStatement)db_conn.prepareCall(
       "begin dbms_aqin.aq$_enqueue_obj( "+
       "queue_name => ?, sender_name => ?, "+
       "sender_addr => ?, sender_protocol => ?, "+
       "original_msgid => ?, correlation => ?, "+
       "visibility => ?, priority=> ?, "+
       "delay => ?, expiration=> ?, relative_msgid => ?, "+     
       "sequence_deviation => ?,exception_queue => ?, "+
       "payload_type => ?, raw_user_data => null, "+
       "object_user_data => ?, msgid => ?, recipients => ? ); end; ");

    }
    else
      st_adt.clearParameters();

    return st_adt;

 }

 OracleCallableStatement getAdtNoRecplStmt() throws SQLException
 {
    if ( st_adt_rep == null )
    {
      // There is no recipients parameter: eighteen binds from 8200 (object data, msgid, signature,
      // transformation after the fourteen header binds) and sixteen otherwise.
      if( this.is82compatible() )
       {
        AQjmsOracleDebug.trace(5, "AQjmsSession.getAdtNoRecplStmt", "82compat- adt");
        st_adt_rep = (OracleCallableStatement)db_conn.prepareCall(
       "begin dbms_aqin.aq$_enqueue_obj_no_recpl( "+
       "queue_name => ?, sender_name => ?, "+
       "sender_addr =>?, sender_protocol => ?, "+
       "original_msgid => ?, correlation => ?, "+
       "visibility => ?,priority => ?, "+
       "delay => ?, expiration=> ?, relative_msgid => ?, "+
       "sequence_deviation => ?, exception_queue => ?, "+
       "payload_type => ?, raw_user_data => null, "+
       "object_user_data => ?, msgid => ?, signature => ?, "+
       "transformation => ? ); end; ");
       }
      else
       {
       AQjmsOracleDebug.trace(5, "AQjmsSession.getAdtNoRecplStmt", "not 82 compat- adt");
        st_adt_rep = (OracleCallableStatement)db_conn.prepareCall(
       "begin dbms_aqin.aq$_enqueue_obj_no_recpl( "+
       "queue_name => ?, sender_name => ?, "+
       "sender_addr =>?, sender_protocol => ?, "+
       "original_msgid => ?, correlation => ?, "+
       "visibility => ?,priority => ?, "+
       "delay => ?, expiration=> ?, relative_msgid => ?, "+
       "sequence_deviation => ?, exception_queue => ?, "+
       "payload_type => ?, raw_user_data => null, "+
       "object_user_data => ?, msgid => ?); end; ");

        }

    }
    else
       st_adt_rep.clearParameters();

    return st_adt_rep;

 }

 OracleCallableStatement getRegisterStmt() throws SQLException
 {
    if ( reg_stmt == null )
    {
        // Seven binds, filled in by register.
        reg_stmt = (OracleCallableStatement)db_conn.prepareCall(
       "begin dbms_aqjms.aq$_register(?, ?, ?, ?, ?, ?, ?); end;");
    }
    else
    {
      reg_stmt.clearParameters();
    }
    return reg_stmt;
 }

 OracleCallableStatement getUnregisterStmt() throws SQLException
 {
    if ( unreg_stmt == null )
    {
        // Five binds; the consumer code fills them in when it unregisters.
        unreg_stmt = (OracleCallableStatement)db_conn.prepareCall(
       "begin dbms_aqjms.aq$_unregister(?, ?, ?, ?, ?); end;");
    }
    else
    {
      unreg_stmt.clearParameters();
    }
    return unreg_stmt;
 }

  OracleCallableStatement getDequeueStmt() throws SQLException
  {
    if ( deq_stmt == null )
    {
      // Twenty-nine placeholders from 8200 and twenty-five otherwise, all positional.
      if( this.is82compatible() )
        deq_stmt = (OracleCallableStatement)db_conn.prepareCall(
         "begin dbms_aqin.aq$_dequeue_in( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "+
                                          "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "+
                                          "?, ?, ?, ?, ?, ?, ?, ?, ?); end; ");
    
      else
        deq_stmt = (OracleCallableStatement)db_conn.prepareCall(
         "begin dbms_aqin.aq$_dequeue_in( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "+
                                          "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "+
                                          "?, ?, ?, ?, ?); end; "); 
    }
    else
    {
      deq_stmt.clearParameters();
    }
    return deq_stmt;
  }

  void destroyStmt(OracleCallableStatement stmt) 
  {
    if (stmt == null) return;

    boolean destroy = false;

    // The argument is matched by identity against the ten cached fields. Only a match clears the
    // field and closes the statement, so any other statement is left open.
    if ( stmt == st_text) { st_text = null; destroy = true; }
    else  if (stmt == st_map ) { st_map = null; destroy = true; }
    else  if (stmt == st_bytes ) { st_bytes = null; destroy = true; }
    else  if (stmt == st_stream ) { st_stream = null; destroy = true; }
    else  if (stmt == st_object ) { st_object = null; destroy = true; }
    else  if (stmt == st_adt ) { st_adt = null; destroy = true; }
    else  if (stmt == st_adt_rep ) { st_adt_rep = null; destroy = true;}
    else  if (stmt == reg_stmt ) { reg_stmt = null; destroy = true;}
    else  if (stmt == unreg_stmt ) { unreg_stmt = null; destroy = true;}
    else  if (stmt == deq_stmt ) { deq_stmt = null; destroy = true;}

    if (!destroy) return;

    try { stmt.close(); } catch ( Exception ex ) { }
  }

  void getOCIHandles() throws JMSException
  {

    Properties props = new Properties();
    Connection con = getDBConnection();

    try
    {
      // The client library is loaded only on Windows and only once. Load failures, including
      // errors, are traced rather than thrown.
      if ( !loaded_library &&
        System.getProperty( "os.name" ).toUpperCase().startsWith("WINDOWS") )
      {
        System.loadLibrary("oraclient9");
        loaded_library = true;
      }
    }
    catch ( Exception ex1) 
    {
      AQjmsOracleDebug.traceEx( 3, "AQjmsSession.loadLibrary excp:", ex1 );
    }
    catch ( Error ex2)
    {
      AQjmsOracleDebug.traceErr( 3, "AQjmsSession.loadLibrary error:", ex2 );
    }

    try
    {
      // Get oci handles from the connection object.

      props =
        (((OracleConnection)con).getDBAccessProperties());   
    }
    catch (Exception ex)
    {
      AQjmsError.throwEx(122, "Properties Not Found",ex);
    }

    // A missing handle property makes Long.parseLong throw NumberFormatException, which is not
    // caught here.
    oci_env_handle = Long.parseLong(props.getProperty("OCIEnvHandle"));
    oci_err_handle = Long.parseLong(props.getProperty("OCIErrHandle"));
    oci_svc_handle = Long.parseLong(props.getProperty("OCISvcCtxHandle"));

    long[] handles = { oci_env_handle, oci_err_handle, oci_svc_handle };

    String  Tname = Thread.currentThread().getName();

    int Tnum = 0; // Thread number taken from the thread name
    
    try
    {
      // The thread number is the part of the thread name from index seven. "Thread-3" gives 3. A
      // shorter or non-numeric name leaves 0.
      AQjmsOracleDebug.println("Tname.substring:"+Tname.substring(7)+"::");
      Tnum = Integer.parseInt(Tname.substring(7));
    }
    catch(Exception tex)
    {
  }

    try
    {
      // The returned context is what closeSessionResources tests for zero before it frees it.
      oci_aq_cntxt = ociinit(handles, AQjmsOracleDebug.getTraceLevel( ), Tnum);
    }catch (Exception e)
    {
      AQjmsError.throwEx(122, "OCI Init failed!", e);
    }
  }


  synchronized void     register(int notifport, 
                                 AQjmsConsumer  cons)
      throws JMSException
  {

    OracleCallableStatement reg_stmt = null;
     
    AQjmsOracleDebug.trace(4, "AQjmsSession.register", "enter");

    try
    {
      reg_stmt = getRegisterStmt();
      // The first bind is the queue owner in upper case. The subscription name is the complete
      // destination name, followed by a colon and the consumer name for topics, all in upper case.
      reg_stmt.setString( 1, 
        (cons.cons_dest.getQueueOwner()).toUpperCase());
      String subname = "";
      if (cons.dest_type == AQjmsConstants.TOPIC)
        subname = cons.cons_dest.getCompleteName()+":"+cons.cons_name;
      else
        subname = cons.cons_dest.getCompleteName();

      AQjmsOracleDebug.trace(5, "AQjmsSession.register", "Subname "+subname);

      reg_stmt.setString( 2, subname.toUpperCase() );
      String prot = "jmsc://";
      AQjmsOracleDebug.println("protocol jmsc:");
      reg_stmt.setString( 3, prot );
      String addr = InetAddress.getLocalHost().getHostName();
      AQjmsOracleDebug.trace(5, "AQjmsSession.register", "address "+addr);
      reg_stmt.setString( 4, addr );
      reg_stmt.setObject( 5, new Integer(notifport), Types.INTEGER );
      reg_stmt.setObject( 6, new Integer(1), Types.INTEGER );
      reg_stmt.setObject( 7, new Integer(1), Types.INTEGER );
      reg_stmt.executeQuery();
    }
    catch (Exception e)
    {
      // Any failure, including host lookup, drops the cached statement and is reported as error
      // 199.
      destroyStmt(reg_stmt);
      AQjmsOracleDebug.traceEx( 3, "AQjmsSession.register-ex1", e );
      AQjmsError.throwEx( 199, e );
    }

    AQjmsOracleDebug.trace(4, "AQjmsSession.register", "exit");
  }


  boolean    is82compatible()
  {
    boolean compat = false;

    // dbversion 8200 makes is82compatible true and is92compatible false, 9200 makes both true, and
    // 8170 makes both false.
    if( this.dbversion >= 8200)
      compat = true;

    return compat;
  }

  boolean    is92compatible()
  {
    boolean compat = false;

    if( this.dbversion >= 9200)
      compat = true;

    return compat;
  }

  public synchronized void removeConsumer(AQjmsConsumer cons)
  {
      // Consumers made by createSubscriber are unsubscribed under their generated name, and errors
      // are ignored. Every consumer is then removed from the table.
      if( m_ndsubs.containsKey(cons) )
      {
          String subs_name = (String)m_ndsubs.get(cons);
	  try { unsubscribe(subs_name); } catch (Exception ex) {}
          m_ndsubs.remove(cons);
      }
      cons_list.remove(cons);
  }

  public synchronized void removeProducer(AQjmsProducer prod)
  {
      // Removal is by identity, since the producer is its own key.
      prod_list.remove(prod);
  }

  public void finalize()
  {
    // Only traces; it releases nothing.
    AQjmsOracleDebug.println("AQjmsSession.finalize");
  }


  private String getAQOwner(String str) throws JMSException
  {
    String aq_owner;

    // Without a dot the owner is the connection's user name. Otherwise it is everything before the
    // first dot, so "a.b.c" gives owner a.
    if (str.indexOf('.') == -1)  // Get owner from connection metadata
    {
      DatabaseMetaData dmd;
      try
      {
        dmd = getDBConnection().getMetaData();
        aq_owner = dmd.getUserName();
      }     
      catch ( SQLException e)
      {
        throw new AQjmsException(e);
      }
    }
    else  // User supplied the owner.
    {
      aq_owner = str.substring(0, str.indexOf('.'));
    }
    return aq_owner;
  }

  private String getAQName(String str)
  {
    String aq_name;

    // The name is everything after the first dot, so "a.b.c" gives name b.c. A name without a dot
    // is returned unchanged.
    if (str.indexOf('.') == -1)
      aq_name = str;
    else
      aq_name = str.substring(1+str.indexOf('.'));

    return aq_name;
  }

  private String getTempName() throws JMSException
  {
    String tmpqname;

    // The name is TMPQ_, the connection's counter, an underscore and the connection ID. The result
    // is cut to twenty characters by the caller.
    String tag = jms_conn.getConnectionID();

    int nextnm = jms_conn.getTempCount();

    tmpqname = "TMPQ_"+nextnm+"_"+tag;
    
    return tmpqname;
  }

  private String getSubsName() throws JMSException
  {
    String subs_name;

    // The name uses TSUB_ and the same counter as temporary queues, and is cut to twenty
    // characters. "TSUB_12_ABCDEFGHIJKLMNOP" becomes "TSUB_12_ABCDEFGHIJKL".
    String tag = jms_conn.getConnectionID();

    int nextnm = jms_conn.getTempCount();

    subs_name = chopit("TSUB_"+nextnm+"_"+tag);
    
    return subs_name;
  }

  private static String chopit(String str)
  {
    // Only strings of twenty characters or more are cut, and then to exactly the first twenty.
    if (str.length() >= CHOP_LEN)
    {
      AQjmsOracleDebug.trace(5, "AQjmsSession.chopit", str+" -> "+
         str.substring(0, CHOP_LEN));
      
      str = str.substring(0, CHOP_LEN);
    }

    return str;
  }

  private AQjmsDestination makeTemporaryQueue(boolean topic) throws JMSException
  {
    // Prepare for creating queue in the same schema as this session
    String aq_owner = getAQOwner("");
    String tmpname = chopit(getTempName());
    String queuetab = chopit(tmpname);
    AQjmsDestination dest = null;
    Queue aqjms_q = null;
    Topic aqjms_t = null;

    AQQueueTableProperty qt_prop = null;

    // Queue table property with the JMS message payload type
    try
    {
      // The table holds JMS payloads sorted by priority and then enqueue time. The multi-consumer
      // flag equals the topic argument.
      qt_prop = new AQQueueTableProperty("SYS.AQ$_JMS_MESSAGE");
      qt_prop.setSortOrder("priority,enq_time");
      qt_prop.setMultiConsumer(topic);   // this creates unicast vs multicast
    } catch (AQException e)
    {
      throw new AQjmsException(e);
    }

    // Create the queue table
    AQQueueTable aqjms_qt = createQueueTable(aq_owner, queuetab, qt_prop);

    // Now create the queue
    AQjmsDestinationProperty p = null;
    p = new AQjmsDestinationProperty();

    if (topic)
    {
      // The table is multi-consumer exactly for topics, so the checks in createTopic and
      // createQueue pass.
      aqjms_t = createTopic(aqjms_qt, tmpname, p);
      dest = (AQjmsDestination)aqjms_t;
    }
    else
    {
      aqjms_q = createQueue(aqjms_qt, tmpname, p);
      dest = (AQjmsDestination)aqjms_q;
    }

    // Start the queue
    dest.start(this, true, true);


    // The destination is started with this session and then registered with the connection, which
    // tracks temporary destinations.
    this.jms_conn.registerTemp(dest);

    return dest;
  }
}
