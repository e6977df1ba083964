package oracle.jms;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.driver.OracleDriver;
import oracle.jdbc.internal.OracleConnection;
import oracle.jdbc.pool.OracleOCIConnectionPool;

/**
 * <p>Queue and topic connection to an Oracle database.
 * The connection is backed either by a JDBC connection or by an
 * OCI connection pool. A connection that is not backed by a pool
 * allows only one open session at a time.</p>
 */

public class AQjmsConnection
       implements QueueConnection, TopicConnection {

  String                    hostname;
  String                    oracle_sid;
  int                       portno;
  String                    user;
  Connection                db_conn;
  OracleOCIConnectionPool   cpool;
  boolean                   created_pool;
  String                    driver;
  String                    client_id;
  int                       conn_type;
  boolean                   started;
  AQjmsConnectionMetaData   metadata;
  String                    connect_str;
  Session                   jms_sess_open;
  boolean                   opened_new_conn;
  volatile boolean          close_in_progress;
  AQjmsEventListener        eventListener;
  short                     dbversion;
  AQjmsExceptionListener    m_el;
  int                       m_tempCount = 0;
  static Hashtable          s_temps = new Hashtable();
  String                    connection_id = null;


  // This constructor created connection from host,sid,portno,driver,usr,pwd
  AQjmsConnection(String hname, String osid, int port, String usr, String pwd,
                  String drv, int type) throws JMSException{
    
    // save info
    hostname = hname;
    oracle_sid = osid;
    portno = port;
    driver = drv;
    user = usr;

    // assign type (10 = queue, 20 = topic)
    if ((type == AQjmsConstants.TOPIC) ||
        (type == AQjmsConstants.QUEUE)) 
      conn_type = type;
    else 
      AQjmsError.throwEx(127);

    // Create the connection
    try {
      // Either OCI name, in any case, leads to a pool, and the driver is then recorded as "oci8".
      if (driver.equalsIgnoreCase("oci8") || driver.equalsIgnoreCase("oci")) 
      {
        cpool = createPool(hname, osid, port, usr, pwd);
        // The pool is built here, so close() is responsible for closing it.
        created_pool = true;
        driver = "oci8";
      }
      else {
        db_conn = connect(hname, osid, port, driver, usr, pwd);
        db_conn.setAutoCommit(false);
        dbversion = ((OracleConnection)db_conn).getVersionNumber();
        // Marks db_conn as opened here, so close() will close it.
        opened_new_conn = true;
        driver = getDriverName(db_conn);
        
        cpool = null;
      }
    } catch (SQLException se){
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection constructor", se);
      // A login refused with this error code is reported as a JMSSecurityException; any other SQL
      // failure is wrapped in an AQjmsException.
      if (se.getErrorCode() == 1017)
        throw new JMSSecurityException(AQjmsError.getMessage(232));
      else 
        throw new AQjmsException(se);
    } catch (ClassNotFoundException ce){
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection: constructor - ClassNotFound", ce);
      AQjmsError.throwEx(109, ce);
    }

    // set state of connection to not-started
    started = false;

    // create metadata
    metadata = new AQjmsConnectionMetaData();
    jms_sess_open = null;

    // no close in progress
    close_in_progress = false;

    // no exception listener yet
    m_el = null;

    // Create connection id
    setConnectionID();
  }

  AQjmsConnection(String connect_str, Properties p, int type) throws JMSException
  {
    if ((type == AQjmsConstants.TOPIC) ||
        (type == AQjmsConstants.QUEUE)) 
      conn_type = type;
    else 
      AQjmsError.throwEx(127);

    // Create the connection
    try {
      if (isOci8Url(connect_str))
      {
        if ( p == null)
          p = new Properties();

        // createPool adds the default pool limits into p itself, so the same object given to
        // setPoolConfig below already carries them.
        cpool = createPool(
                p.getProperty("user"),
                p.getProperty("password"),
                connect_str, p);

        if ( cpool != null )
        {
          cpool.setPoolConfig( p );
          created_pool = true;
          // With an OCI URL, no db_conn exists, so the user comes from the "user" property rather
          // than from the connection, and the lookup below is skipped.
          user = p.getProperty("user");
          driver = "oci8";
        }

      } else {
        DriverManager.registerDriver(new OracleDriver());

        // Try to create the jdbc connection
        // This creates a physical connection
        if (p != null)
        {
          db_conn= DriverManager.getConnection(connect_str, p);
        }
        else
        {
          db_conn= DriverManager.getConnection(connect_str);
        }
        db_conn.setAutoCommit(false);
        dbversion = ((OracleConnection)db_conn).getVersionNumber();
        opened_new_conn = true;
        cpool = null;
      }
    } catch (SQLException se){
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection: constructor url", se);
      if (se.getErrorCode() == 1017)
        throw new JMSSecurityException(AQjmsError.getMessage(232));
      else 
        throw new AQjmsException(se);
    } catch (ClassNotFoundException ce){
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection: constructor - ClassNotFound", ce);
      AQjmsError.throwEx(109, ce);
    }

    // set state of connection to not-started
    started = false;

    // create metadata
    metadata = new AQjmsConnectionMetaData();
    jms_sess_open = null;

    // no close in progress
    close_in_progress = false;

    // get user and driver
    try {
      if (db_conn != null)
      {
        user = ((oracle.jdbc.OracleConnection)db_conn).getUserName();
        driver = getDriverName( db_conn);
      }
    } catch (SQLException se) {
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection constructor url no_user", se);
      if (se.getErrorCode() == 1017)
        throw new JMSSecurityException(AQjmsError.getMessage(232));
      else 
        throw new AQjmsException(se);
    }

    // no exception listener yet
    m_el = null;

    // Create connection id
    setConnectionID();
  }

  // This constructor creates connection from url,user,password
  AQjmsConnection(String connect_str, String usr, 
                  String pwd, int type) throws JMSException
  {
    if ((type == AQjmsConstants.TOPIC) ||
        (type == AQjmsConstants.QUEUE)) 
      conn_type = type;
    else 
      AQjmsError.throwEx(127);

    // Create the connection
    try {
      if (isOci8Url(connect_str))
      {
        cpool = createPool( usr, pwd, connect_str, null);
        if ( cpool != null )
        {
          created_pool = true;
          user = usr;
          driver = "oci8";
        }

      } else {
        DriverManager.registerDriver(new OracleDriver());

        // Try to create the jdbc connection
        // This creates a physical connection
        db_conn= DriverManager.getConnection(connect_str, usr, pwd);
        db_conn.setAutoCommit(false);
        dbversion = ((OracleConnection)db_conn).getVersionNumber();
        opened_new_conn = true;
        cpool = null;
      }
    } catch (SQLException se){
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection: constructor url un/ps", se);
      if (se.getErrorCode() == 1017)
        throw new JMSSecurityException(AQjmsError.getMessage(232));
      else 
        throw new AQjmsException(se);
    } catch (ClassNotFoundException ce){
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection: constructor - ClassNotFound", ce);
      AQjmsError.throwEx(109, ce);
    }

    // set state of connection to not-started
    started = false;

    // create metadata
    metadata = new AQjmsConnectionMetaData();
    jms_sess_open = null;

    // no close in progress
    close_in_progress = false;

    // get user and driver
    try {
      if (db_conn != null)
      {
        user = ((oracle.jdbc.OracleConnection)db_conn).getUserName();
        driver = getDriverName( db_conn);
      }
    } catch (SQLException se) {
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection constructor url no_user", se);
      throw new AQjmsException(se);
    }

    // no exception listener yet
    m_el = null;

    // Create connection id
    setConnectionID();
  }

  AQjmsConnection(Connection c, int type) throws JMSException{
    // The connection was passed in by the user
    // We assume that it is valid

    Class cls = null;

    // assign type
    if ((type == AQjmsConstants.TOPIC) ||
        (type == AQjmsConstants.QUEUE)) 
      conn_type = type;
    else 
      AQjmsError.throwEx(127);

    try {
      cls = Class.forName( "oracle.jdbc.internal.OracleConnection");
    } catch (Exception e)
    {
      AQjmsError.throwEx(109);
    }

    try {
      // check if the passed in connection is what we want
      if (c == null)
        AQjmsError.throwEx(111);
      else if (cls.isInstance(c))
        db_conn = c;
      else
        AQjmsError.throwEx(112);
    
    //set auto commit to false
      if (!((oracle.jdbc.OracleConnection)db_conn).getUsingXAFlag())
        db_conn.setAutoCommit(false);
      
      dbversion = ((OracleConnection)db_conn).getVersionNumber();
      user = ((oracle.jdbc.OracleConnection)db_conn).getUserName();
      driver = getDriverName( db_conn);
    
      cpool = null;
    } catch (SQLException se)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection: constructor db_conn", se);
      throw new AQjmsException(se);
    }

    // set state of connection to not-started
    started = false;

    // create metadata
    metadata = new AQjmsConnectionMetaData();

    // The caller owns this connection, so close() must not close it. closeConnectionResources
    // closes db_conn only when opened_new_conn is true.
    opened_new_conn = false;
    jms_sess_open = null;

    close_in_progress = false;
    m_el = null;

    // Create connection id
    setConnectionID();
  }

  AQjmsConnection(OracleOCIConnectionPool cpool, int type) throws JMSException {
    // The connection was passed in by the user
    // We assume that it is valid

    Class cls = null;

    // assign type
    if ((type == AQjmsConstants.TOPIC) ||
        (type == AQjmsConstants.QUEUE)) 
      conn_type = type;
    else 
      AQjmsError.throwEx(127);

    try {
      cls = Class.forName( "oracle.jdbc.pool.OracleOCIConnectionPool");
    } catch (Exception e)
    {
      AQjmsError.throwEx(109);
    }

    // check if the passed in connection is what we want
    if (cpool == null)
      AQjmsError.throwEx(111);
    else if (cls.isInstance(cpool))
      this.cpool = cpool;
    else
      AQjmsError.throwEx(112);

    user = cpool.getUser();
    started = false;
    metadata = new AQjmsConnectionMetaData();
    // The caller owns this pool, so close() leaves it open. Only pools built here have
    // created_pool set.
    created_pool = false;
    jms_sess_open = null;
    close_in_progress = false;
    driver = cpool.getDriverType();
    m_el = null;

    // Create connection id
    setConnectionID();
  }

  /**
   * This must run after db_conn or cpool is set, which is why every constructor calls it last. The
   * id comes from SYS_GUID in the database.
   */
  private void setConnectionID() throws JMSException
  {
    Statement statement = null;
    ResultSet result = null;
    boolean create_connection = false;
    Connection dbc = null;

    try
    {
      if ( db_conn != null )
        dbc = db_conn;
      else if ( cpool != null )
      {
        // A pooled connection is borrowed only for this query and closed in the finally block;
        // db_conn, when present, stays open.
        dbc = cpool.getConnection();
        create_connection = true;
      }
      else
        AQjmsError.throwEx(122,
                           "No database connection within jms connection");

      statement = dbc.createStatement();
      result = statement.executeQuery( "select SYS_GUID() from dual");
      result.next();

      connection_id = BytesToString( result.getBytes(1) );
    }
    catch (SQLException se)
    {
      throw new AQjmsException( se);
    }
    finally
    {
      // Each resource is closed in its own try so that a failure closing one does not skip the
      // others.
      try
      {
        if (null != result)
          result.close();
      }
      catch (SQLException se)
      {
      }
      try
      {
        if (null != statement)
          statement.close();
      }
      catch (SQLException se)
      {
      }
      try
      {
        if (create_connection && (null != dbc))
          dbc.close();
      }
      catch (SQLException se)
      {
      }
    }
  }

  private String BytesToString( byte[] valueAsArray)
  {
    StringBuffer buf = new StringBuffer();

    for (int i=0; i < valueAsArray.length; ++i)
    {
      // Converts the signed byte to 0..255, and the padding keeps two digits per byte. For
      // example, -1 becomes 255 ("ff") and 10 becomes "0a", so the 16 bytes of a GUID give 32
      // lowercase hex characters.
      int value = ((valueAsArray[i] + 256) % 256);

      if (value < 0x10)
        buf.append( '0');
      buf.append( Integer.toHexString(value));
    }

    return buf.toString();
  }

  String getConnectionID()
  {
    return connection_id;
  }




  // JMS Functions

  /**
   *  Get the client id.
   *  @return The client identifier
   *  @exception JMSException An internal error has occurred
   */

  public String getClientID() throws JMSException {
    if (isConnectionClosed())
      AQjmsError.throwIllegalStateEx(114, null);
    //since clientid is always same as username for aq jms providers, we are not using 
    //client_id as in getClientID or setClientID in following pages
    return user;
  }


  /**
   *  Set the client id.
   *  Oracle JMS uses the username as the clientID.
   *  This way of setting client id is not supported; 
   *  calling this method always throws an IllegalStateException.
   *  @param cid The client identifier
   *  @exception JMSException always
   */
  public void setClientID(String cid) throws JMSException {
    AQjmsError.throwIllegalStateEx(102, "setClientID");
  }

	
  /**
   *  Gets the metadata for this connection.
   *  @return The connection metadata
   *  @exception JMSException An internal error has occurred
   */
  public ConnectionMetaData getMetaData() throws JMSException {
    if (isConnectionClosed())
      AQjmsError.throwIllegalStateEx(114, null);
    return metadata; 
  }
  /**
   *  Sets an exception listener for monitoring connection events.
   *  The first call creates the exception listener thread for this
   *  connection; it is resumed right away if the connection is started.
   *  @param  el  the exception listener
   *  @exception JMSException An internal error has occurred
   */          
  
  public void setExceptionListener(ExceptionListener el) throws
  JMSException
  {
    if (isConnectionClosed())
      AQjmsError.throwIllegalStateEx(114, null);
      
    if ( m_el != null)
    {
      m_el.setExceptionListener( el);
    }
    else
    {
      // The listener watches the pool when one exists, otherwise the single database connection.
      if (created_pool || (cpool != null))        
        m_el = new AQjmsExceptionListener( cpool);
      else        
        m_el = new AQjmsExceptionListener( db_conn);
  
      // A new listener is resumed only on a started connection; otherwise start() resumes it
      // later.
      if (started)
        m_el.resumeExceptionListener();
      
      m_el.setExceptionListener( el);
    }
  } 
  /**
   *  Gets the exception listener for monitoring connection events.
   *  @return The exception listener, if any, associated with the connection
   *  @exception JMSException An internal error has occurred
   */          
  
  public ExceptionListener getExceptionListener() throws
  JMSException
  {
    if (isConnectionClosed())
      AQjmsError.throwIllegalStateEx(114, null);
    if ( m_el != null)
      return m_el.getExceptionListener();   
    else
      return null;
  }



  /**
   *  Starts (or restarts) delivery of incoming messages.
   *  Ignored if connection already started.
   *  @exception JMSException if the connection is closed
   */
  public synchronized void start() throws JMSException {

    if (isConnectionClosed())
      AQjmsError.throwIllegalStateEx(114, null);
    
    // is already started  
    if (started)
       return;

    // Start the event listener if one exists
    if (eventListener != null)
      eventListener.startAQjmsEventListener();      

    // restart exception listener
    // m_el is null if no listener has been set by the application yet
    if ( m_el!= null )
      m_el.resumeExceptionListener();

    started = true;
  }

  /**
   *  Stop (or suspends) delivery of incoming messages.
   *  It is best to stop the flow of messages before closing
   *  a connection.
   *  <BR> Ignored if connection already stopped.</BR>
   *  @exception JMSException if the connection is closed
   */

  public synchronized void stop() throws JMSException {
    
    if (isConnectionClosed())
           AQjmsError.throwIllegalStateEx(114, null);
    
    // is already stopped
    if (!started)
      return;
    
    // Stop the event listener if one exists
    if (eventListener != null)
      eventListener.stopAQjmsEventListener();
    
    // Suspend exception listener
    if ( m_el != null )
      m_el.suspendExceptionListener();
      
    started = false;
		
  }
    

  /**
   *  Close the connection and all sessions associated with it.
   *
   *  @exception JMSException An internal error has occurred
   */

  public void close() throws JMSException { 
    AQjmsOracleDebug.trace(5,
                    "AQjmsConnectionn.close", "closing connection");           

    // This volatile flag is set before taking the connection's lock in closeConnectionResources,
    // so isConnectionClosed already reports closed to other threads while the cleanup waits for or
    // holds that lock.
    close_in_progress = true;    

    // close sessions, metadata;  this will also close the event listener.
    closeConnectionResources();

    AQjmsOracleDebug.trace(5,
                    "AQjmsConnection.close", "connection closed");
  }

  synchronized void closeConnectionResources()
  {
    // Close listener
    if (m_el != null)
    {
      m_el.close();
      m_el = null;
    }

    try {
      try {
        // Call stop() to close the event listener if one exists
        if (eventListener != null) 
        {
          AQjmsOracleDebug.trace(3,
                   "AQjmsConnection.closeConnectionResources", "calling stop event listener");
          eventListener.stopAQjmsEventListener();
          eventListener = null;
        }
      } catch (Exception ge) 
      {  
        // The listener reference is dropped even if stopping it failed, so a later close does not
        // try again.
        AQjmsOracleDebug.traceEx(3, "AQjmsConnection.closeConnectionResources-ex", ge);
        eventListener = null;
      }

    // close/disconnect any temporary queue/topic for this object
      synchronized( s_temps)
      {
        // Owned keys are gathered first and removed afterwards, so the table is not modified while
        // its keys are enumerated; ownership is tested by identity against this connection.
        Vector keys = new Vector();
        Object entry;
        for ( Enumeration e = s_temps.keys(); e.hasMoreElements(); )
        {
          if (( entry = e.nextElement()) != null)
            if ( s_temps.get( entry)== this)
              keys.addElement( entry);
        }

        for ( int i=0; i < keys.size(); ++i)
        {
          AQjmsDestination dest = (AQjmsDestination) keys.elementAt(i);
          s_temps.remove( dest);

          try
          {
            closeTemp( dest);
          }
          catch( Exception e1)
          {
            // Of these exceptions we don't want to bother the application, 
            // there isn't anything it can do about it
          }
        }
      }

      // close the session
      try {
        if (jms_sess_open != null)
        {
          // A failure closing the session is only traced, so the database connection and pool are
          // still closed below.
          jms_sess_open.close();
          jms_sess_open = null;
        }
      } catch (Exception ge) 
       {  
        AQjmsOracleDebug.traceEx(3, "AQjmsConnection.closeConnectionResources-ex", ge);
        jms_sess_open = null;
      }

      // close the database connection or connection pool
      if (opened_new_conn && (db_conn != null))
        db_conn.close();
   
      if (created_pool && (cpool != null)) {
        cpool.close();
        created_pool = false;
        cpool = null;
      }
      AQjmsOracleDebug.trace(5, 
                   "AQjmsConnection.closeConnectionResources", "Connection closed");
      // After this, a second close() finds the fields already null and closes nothing again; a
      // caller-supplied pool stays referenced but open.
      db_conn = null;
    } catch (SQLException se){
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection.closeConnectionResources-sqlex", se);
    }
  }

  /**
   *  Creates queue session object.
   *  If a session is already created for the connection then and if a pool
   *  is not passed in then a JMS Exception is thrown
   *  @param  is_transacted      JTA XA transaction enabled or not.
   *  @param  ack_mode           either AUTO_ACKNOWLEDGE,
   *                             CLIENT_ACKNOWLEDGE or DUPS_OK_ACKNOWLEDGE.
   *  @return A queue session object.
   *  @exception JMSException An internal error has occurred
   */ 
  public QueueSession createQueueSession(boolean is_transacted,
                                         int ack_mode) throws JMSException {
    AQjmsSession sess;

    if (isConnectionClosed())
      AQjmsError.throwIllegalStateEx(114, null);

    // if session is already opened and if Pool is not passed in then
    // throw JMSException
    if ((!created_pool) && (cpool==null) && (getJmsSession() != null))
      AQjmsError.throwEx(106);

    // new Session object using connection, ack_mode and transaction flag
    sess = new AQjmsSession(this, ack_mode, is_transacted,
                                AQjmsConstants.QUEUE);

    // With a pool, every new session replaces the tracked one, so close() closes only the most
    // recently created session.
    setJmsSession(sess);
    return sess;
  }
    
  /**
   *  This call is not supported for Oracle Advanced Queueing.
   *  @param destination           the destination to access. 
   *  @param messageSelector       only messages with properties 
   *                               matching the message selector expression 
   *                               are delivered. 
   *  @param sessionPool           the server session pool to associate
   *                               with this connection. 
   *  @param maxMessages           the maximum nuber of messages 
   *                               that can be assigned to a server session at one time 
   *  @exception JMSException      always
   */
  public ConnectionConsumer createConnectionConsumer(Queue destination,
                            String messageSelector,
                            ServerSessionPool sessionPool,
                            int maxMessages) 
                            throws JMSException {

    AQjmsError.throwEx(102);
    return null;
   
  }
     
 
  /**
   *  Creates topic session object.
   *  If a session is already created for the connection then and if a pool
   *  is not passed in then a JMS Exception is thrown
   *  @param  is_transacted      JTA XA transaction enabled or not.
   *  @param  ack_mode     either AUTO_ACKNOWLEDGE, CLIENT_ACKNOWLEDGE 
   *                       or DUPS_OK_ACKNOWLEDGE.
   *  @return  A Topic session object.
   *  @exception JMSException  An internal error has occurred.
   */       
  public TopicSession createTopicSession(boolean is_transacted,
                              int ack_mode) throws JMSException {
    AQjmsSession sess=null;

    if (isConnectionClosed())
      AQjmsError.throwIllegalStateEx(114, null);

    // if session is already opened and if Pool is not passed in then
    // throw JMSException
    if ((!created_pool) && (cpool==null) && (getJmsSession() != null))
      AQjmsError.throwEx(106);

    // new Session object using connection, ack_mode and transaction flag
    sess = new AQjmsSession(this, ack_mode, 
                             is_transacted, AQjmsConstants.TOPIC);
    setJmsSession(sess);
    return sess;
  }

  /**
   *  Creates a Connection Consumer for the specified destination. 
   *  This method is not supported for Oracle Advanced Queueing. 
   *  @param nonDurableTopic       the nonDurableTopic destination to access.
   *  @param messageSelector       only messages with properties matching 
   *                               the message selector expression are delivered.
   *  @param sessionPool           the server session pool to associate
   *                               with this connection 
   *  @param maxMessages           the maximum number of messages 
   *                               that can be assigned to a server 
   *                               session at one time 
   *  @exception JMSException      always
   */
  public ConnectionConsumer createConnectionConsumer(Topic nonDurableTopic,
                            String messageSelector,
                            ServerSessionPool sessionPool,
                            int maxMessages) throws JMSException {
    AQjmsError.throwEx(102);
    return null;

  }
    
  /**
   *  Creates a durable Connection Consumer for the specified topic destination. 
   *  This method is not supported for Oracle Advanced Queueing. 
   *  @param durableTopic           durable topic destination 
   *  @param durableSubscriberName  name used to identify this subscription 
   *  @param messageSelector        only messages with properties matching 
   *          		            the message selector expression 
   *  @param sessionPool            a server session associated with this connection 
   *  @param  maxMessages           maximum number of message assigned 
   *                                to the server session in server session pool 
   *  @exception JMSException    always
   */
  public ConnectionConsumer createDurableConnectionConsumer(Topic durableTopic,
                            String durableSubscriberName,
                            String messageSelector,
                            ServerSessionPool sessionPool,
                            int maxMessages) throws JMSException {

    AQjmsError.throwEx(102);
    return null;
  }

  /**
   *  Creates a session object (JMS 1.1): a queue session on a queue
   *  connection, a topic session on a topic connection.
   *  @param  is_transacted      JTA XA transaction enabled or not.
   *  @param  ack_mode           either AUTO_ACKNOWLEDGE,
   *                             CLIENT_ACKNOWLEDGE or DUPS_OK_ACKNOWLEDGE.
   *  @return A session object.
   *  @exception JMSException An internal error has occurred
   */
  public Session createSession(boolean is_transacted,
                               int ack_mode) throws JMSException {
    // JMS 1.1 entry point: the connection's type decides whether a topic or a queue session is
    // created.
    if (conn_type == AQjmsConstants.TOPIC)
      return createTopicSession(is_transacted, ack_mode);
    return createQueueSession(is_transacted, ack_mode);
  }

  /**
   *  Creates a Connection Consumer for the specified destination (JMS 1.1).
   *  This method is not supported for Oracle Advanced Queueing.
   *  @exception JMSException      always
   */
  public ConnectionConsumer createConnectionConsumer(javax.jms.Destination destination,
                            String messageSelector,
                            ServerSessionPool sessionPool,
                            int maxMessages) throws JMSException {
    AQjmsError.throwEx(102);
    return null;
  }

  /**
   * Returns the current session associated with the Connection.  
   * A connection that is not backed by a pool allows just one
   * session at a time.
   * @return returns the connection's current session, or null
   */
  public Session getCurrentJmsSession()
  { return(jms_sess_open); }

  void eventListenerToPoll() throws JMSException
  {
    if (eventListener != null)
      eventListener.pollMessages();
  }

  AQjmsEventListener getEventListener() { return eventListener; }

  /**
   * Synchronized so that concurrent callers create only one listener and share it.
   */
  synchronized AQjmsEventListener createEventListener() throws JMSException {
      AQjmsOracleDebug.trace(3,
                          "AQjmsSession.startEventListener", "enter");
    if (eventListener == null)
      eventListener = new AQjmsEventListener(
                                "oracle.jms.AQjmsHttpRcv",
                                AQjmsConstants.MAX_NOTIFIER_CONN);
     AQjmsOracleDebug.trace(3,
                          "AQjmsSession.createEventListener", "start");
      AQjmsOracleDebug.trace(3,
                          "AQjmsSession.createEventListener", "exit");
    return eventListener;
  }

  boolean isConnectionClosed()
  {
    // Connection is closed if:
    // (a) close_in_progress is true; OR
    // (b) db_conn is not null but db_conn.isClosed() true; OR
    // (c) db_conn is null and there is no connection pool
    boolean conn_closed = true;
    boolean conn_null = true;

    if (close_in_progress) 
    {
      conn_closed = true;
      return (conn_closed);
    }

    // Check if db_conn is null or has been closed
    if (db_conn != null)
    {
      conn_null = false;
      // If isClosed itself fails, the connection is treated as closed.
      try {
        if (!db_conn.isClosed())
          conn_closed = false;
        else
          conn_closed = true;
      } catch(Exception se) { conn_closed = true; }
    }
    else
      conn_null = true;

    if (conn_null && (created_pool || (cpool != null)))
      conn_closed = false;
    else if (conn_null)
      conn_closed = true;

    return(conn_closed);
  }

  boolean isConnectionStarted() throws JMSException
  {
    if (isConnectionClosed()) return false;
    if (started)
      return true;
    return false;
  }

  boolean isOci8Url(String u) throws JMSException{
    // if null, assume not OCI8
    boolean is_oci8_url = false; 
    
    // The check ignores case and matches both jdbc:oracle:oci: and jdbc:oracle:oci8:. A null URL
    // is treated as a non-OCI URL.
    if (u != null){
      u = u.toLowerCase();
      is_oci8_url = u.startsWith("jdbc:oracle:oci");
    }
    return is_oci8_url;
  }

  /**
   * Only a connection without a pool limits itself to one session. With a pool, any number may be
   * created, and the last one is recorded.
   */
  synchronized void setJmsSession( Session sess) throws JMSException{
    // if session is already opened and if Pool is not passed in then
    // throw JMSException
    if ((jms_sess_open != null) && (!created_pool) && (cpool==null))
      AQjmsError.throwEx(106);
    else 
      jms_sess_open = sess;
  }

  Session getJmsSession() { return jms_sess_open; }

  /**
   * Lets a connection without a pool open another session once its current one is gone.
   */
  synchronized void clearJmsSession() { jms_sess_open = null; }

  /* Connect to database for driver types oci8, oci, or thin */
  private static Connection connect(String servername, 
                                    String oracle_sid,
                                    int port, 
                                    String driver,
                                    String username,
                                    String password)
                      throws SQLException, ClassNotFoundException, JMSException
  {
    // connect to the database and return connection object
    String             url;
    Connection         conn;

    DriverManager.registerDriver(new oracle.jdbc.driver.OracleDriver());

    // Matching here is case-sensitive, so only the exact lowercase names reach these branches. The
    // first constructor sends oci names of any case to createPool before this method is reached.
    if (driver.equals("oci8") || driver.equals("oci")) 
    {
      url = new String("jdbc:oracle:oci8:");
      String temp = new StringBuffer("@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(PORT=").append(port).toString();
      temp = temp.concat(new StringBuffer(")(HOST=").append(servername).append("))(CONNECT_DATA=(SID=").append(oracle_sid).append(")))").toString());
      url = url.concat(temp);
    }
    else if (driver.equals("thin"))
    {
      url = new String("jdbc:oracle:thin:");
      // For example, host h, port 1521 and sid S give jdbc:oracle:thin:@h:1521:S.
      String temp = new StringBuffer("@").append(servername).append(":").append(port).append(":").append(oracle_sid).toString();
      url = url.concat(temp);
    }
    else
    {
      AQjmsError.throwEx(135);
      // Since throwEx is a method call, the compiler cannot tell that it ends this branch; this
      // throw keeps url definitely assigned for the code below.
      throw new AQjmsException("unsupported driver", 0);
    }
  
    AQjmsOracleDebug.trace(5,
              "AQjmsConnection.connect", new StringBuffer("Connect as : ")
                                         .append(username).toString());

    conn = DriverManager.getConnection(url, username, password);
    return(conn);
  }

  private static OracleOCIConnectionPool createPool(String servername,
                                String oracle_sid,
                                int port, 
                                String username,
                                String password) 
                     throws SQLException, ClassNotFoundException, JMSException
  {
    OracleOCIConnectionPool cpool;

    // create URL
    String url = new String("jdbc:oracle:oci8:");
    String temp = new StringBuffer("@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(PORT=").append(port).toString();
    temp = temp.concat(new StringBuffer(")(HOST=").append(servername).append("))(CONNECT_DATA=(SID=").append(oracle_sid).append(")))").toString());
    url = url.concat(temp);

    AQjmsOracleDebug.trace(5,
                           "AQjmsConnection.createPool", new StringBuffer("Connect as : ")
                                                         .append(username).toString());

    // create pool
    cpool= createPool(username, password, url, null);

    return(cpool);
  }

  private static OracleOCIConnectionPool createPool(String username,
                                                    String password,
                                                    String url,
                                                    Properties p) 
                                                throws SQLException, ClassNotFoundException, JMSException
  {
    // create pool
    if (p == null)
      p = new Properties();
 
    // Only keys the caller left unset get defaults. The values are stored as strings, and a
    // non-null Properties passed in is filled in place, so the caller's object gains these keys.
    if (!p.containsKey(OracleOCIConnectionPool.CONNPOOL_MIN_LIMIT))
   	  p.put(OracleOCIConnectionPool.CONNPOOL_MIN_LIMIT, Integer.toString(AQjmsConstants.DEFAULT_CPOOL_MIN_LIMIT));

    if (!p.containsKey(OracleOCIConnectionPool.CONNPOOL_INCREMENT))
      p.put(OracleOCIConnectionPool.CONNPOOL_INCREMENT, Integer.toString(AQjmsConstants.DEFAULT_CPOOL_INCREMENT));

    if (!p.containsKey(OracleOCIConnectionPool.CONNPOOL_MAX_LIMIT))
      p.put(OracleOCIConnectionPool.CONNPOOL_MAX_LIMIT, Integer.toString(AQjmsConstants.DEFAULT_CPOOL_CACHE_SIZE));
   
    AQjmsOracleDebug.trace(5,
                             "AQjmsConnection.createPool", 
                             new StringBuffer("Connect as : ")
                             .append(username)
                             .append(" with url ").append(url).toString());

    OracleOCIConnectionPool cpool =
      new OracleOCIConnectionPool(username, password, url, p);

    return(cpool);
  }

  Connection getDBConnection() { return db_conn; }

  /**
   *  Get the database connection pool used to create this connection.
   *  @return The database connection pool used to create the connection.
   *  @exception JMSException An internal error has occurred
   */
  public OracleOCIConnectionPool getOCIConnectionPool() throws JMSException {
    return(cpool);
  }

  String getDriver() { return driver; }

  void setPingPeriod(long period) throws JMSException{

    // A ping period can be set only after an exception listener exists; without one, getPingPeriod
    // reports the default.
    if (m_el != null)
      m_el.setPingPeriod(period);
    else
      AQjmsError.throwEx(107,
                      "Session with NO Exception Listener");
                   
  }
 
  long getPingPeriod()
  {
    if (m_el != null)
      return m_el.getPingPeriod();
    else
      return AQjmsExceptionListener.DEFAULT_PING_PERIOD;
  }
  
  protected void finalize(){
    // this does not guarantee garbage collection
    try {
      // Any failure while closing is swallowed, since nothing can be reported from here.
      if (!isConnectionClosed())
          close();
    } catch (Exception ge){}

    AQjmsOracleDebug.println("AQjmsConnection.finalize");
  }

  private String getDriverName( Connection conn)
    throws SQLException
  {
    // The driver-level class reports its protocol directly. Other OracleConnection types have the
    // protocol parsed from their URL, and null is returned if the URL lacks the Oracle prefix.
    if (conn instanceof oracle.jdbc.driver.OracleConnection)
    {
      return( ((oracle.jdbc.driver.OracleConnection)conn).getProtocolType());
    }
    else if (conn instanceof OracleConnection)
    {
      String url = ((OracleConnection)conn).getURL();
      if ((url != null) && url.startsWith( "jdbc:oracle:"))
      {
        // For example, jdbc:oracle:thin:@h:1521:S becomes thin:@h:1521:S, and the text before its
        // first colon gives "thin".
        url = url.substring( "jdbc:oracle:".length());
        return( url.substring( 0, url.indexOf( ':')));
      }
    }
    return null;
  }

  // temporary queue/topic support
  synchronized int getTempCount()
  {
    // Pre-increment, so the first call returns 1. It is synchronized so that each call on this
    // connection gets a distinct number; after Integer.MAX_VALUE calls, the value wraps to
    // negative.
    return ++m_tempCount;
  }

  void registerTemp( AQjmsDestination dest)
     throws JMSException
  {
    // The destination is marked temporary before it becomes visible in the shared table.
    dest.makeTemp();

    // s_temps is static and shared by all connections. It maps each temporary destination to the
    // connection that owns it, and registering the same destination again replaces its owner.
    synchronized( s_temps)
    {
      s_temps.put( dest, this);
    }
  }

  synchronized void closeTemp( AQjmsDestination dest)
    throws JMSException
  {
    // dest is expected to be a temporary queue or topic

    Connection conn = null;
    OracleCallableStatement stmt = null;

    try
    {
      // With a pool, a connection is borrowed and given back in the finally block. Without one,
      // the connection's own db_conn is used and left open.
      conn = db_conn;
      if (cpool != null)
        conn = cpool.getConnection();

      // The queue is stopped, dropped, and then its queue table is force-dropped with auto-commit,
      // so nothing further needs committing. Binds 1 and 2 both take the complete queue name; bind
      // 3 takes the table name.
      stmt = (OracleCallableStatement) conn.prepareCall( "BEGIN dbms_aqadm.stop_queue(queue_name => ?); dbms_aqadm.drop_queue(queue_name => ?); dbms_aqadm.drop_queue_table(queue_table => ?, force => true, auto_commit => true); END;");
      stmt.setString( 1, dest.getCompleteName());
      stmt.setString( 2, dest.getCompleteName());
      stmt.setString( 3, dest.getCompleteTableName());
      stmt.executeQuery();
    }
    catch (SQLException se)
    {
      throw new AQjmsException( se);
    }
    finally
    {
      if (stmt != null)
        try { stmt.close(); } catch( Exception e) { };

      if (cpool != null)
        try {conn.close(); } catch( Exception e) {}
    }
  }

  static void findCloseTemp( AQjmsDestination dest)
     throws JMSException
  {
    AQjmsConnection conn;
    synchronized( s_temps)
    {
      if (! s_temps.containsKey(dest))
        return;

      conn = (AQjmsConnection) s_temps.get( dest);
      s_temps.remove( dest);
    }

    // outside the table's lock: closing the connection takes the two locks
    // the other way round
    if (conn != null)
      conn.closeTemp( dest);
  }

  static AQjmsConnection getJmsConnection( AQjmsDestination dest)
  {
    // Returns null for a destination that was never registered or has already been closed.
    AQjmsConnection conn = null;
    synchronized (s_temps)
    {
      if (s_temps.containsKey( dest))
        conn = (AQjmsConnection) s_temps.get( dest);
    }

    return( conn);
  }
}
