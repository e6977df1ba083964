package oracle.jms;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.Reference;
import javax.naming.Referenceable;

import oracle.jdbc.pool.OracleOCIConnectionPool;

/**
 * the AQjmsQueueconnectionFactory is an adminstered object and
 * represent a managed factory for producing connections
 *
 * <p>it is similar to a Data source in JDBC
 *
 * @see AQjmsConnectionFactory
 * @see AQjmsTopicConnectionFactory
 *
 */
public class AQjmsQueueConnectionFactory implements QueueConnectionFactory, Referenceable, Serializable
{

  /**
   * Each constructor fills one of two settings groups: host, SID, port and driver, or connect
   * string and properties. A non-null jdbc_conn_str selects the second group in every create
   * method.
   */
  String       hostname;
  String       oracle_sid;
  int          portno;
  String       jdbc_driver;
  String       jdbc_conn_str;
  Properties   jdbc_info;


  /**
   * create an AQjmsQueueConnectionFactory
   *
   * @param hostname  Oracle host name
   * @param oracle_sid        Oracle SID (instance name)
   * @param portno   port number for connection
   * @param driver    jdbc driver - one of "thin", "oci8", "oci"; null means "thin"
   *
   */
  AQjmsQueueConnectionFactory(String hostname, String oracle_sid, int portno, String driver) throws JMSException
  {
    this.hostname   = hostname;
    this.oracle_sid = oracle_sid;
    this.portno     = portno;
    
    // The driver name is matched case-insensitively and stored in lowercase. Any other value
    // raises error 135, so no factory is built. A null driver means "thin".
    if (driver != null)
    {
      if (driver.equalsIgnoreCase("thin"))
        this.jdbc_driver = "thin";
      else if (driver.equalsIgnoreCase("oci8"))
        this.jdbc_driver = "oci8";
      else if (driver.equalsIgnoreCase("oci"))
        this.jdbc_driver = "oci";
      else
        AQjmsError.throwEx(135, driver);
    }
    else
    {
      this.jdbc_driver = "thin";
    }
    // Clearing the connect string here is what routes the create methods to the host/SID/port
    // path.
    this.jdbc_conn_str = null;
    this.jdbc_info = null;
    AQjmsOracleDebug.trace(5,"AQjmsQueueConnectionFactory - constructor","hostname: "+hostname+"  oracle_sid: "+oracle_sid+
         "  port_no: "+portno+"  driver: "+driver);
  }

  /**
   * create an AQjmsQueueConnectionFactory using jdbc_conn_string
   *
   * @param jdbc_conn_str    jdbc connect string
   * @param jdbc_info        jdbc connection properties
   *
   */
  AQjmsQueueConnectionFactory(String jdbc_conn_str, Properties jdbc_info) throws JMSException
  {
    this.hostname = null;
    this.oracle_sid = null;
    this.portno = 0;
    this.jdbc_driver = null;
    this.jdbc_conn_str = jdbc_conn_str;
    this.jdbc_info = jdbc_info;
    AQjmsOracleDebug.trace(5,"AQjmsQueueConnectionFactory - constructor","jdbc connect string: "+jdbc_conn_str);
  }



  /**
   * create a queue connection
   *
   * @see AQjmsTopicConnectionFactory
   *
   *
   */
  public QueueConnection createQueueConnection() throws JMSException
  {
    AQjmsConnection jms_conn = null;
    // This path passes no credentials. Credentials come only from the connect string or jdbc_info.
    if (jdbc_conn_str != null)
    {
      jms_conn = new AQjmsConnection(jdbc_conn_str, jdbc_info, 
                                     AQjmsConstants.QUEUE);
    }
    else
    {
      jms_conn = new AQjmsConnection(hostname, oracle_sid, portno, null, null, jdbc_driver, 
                             AQjmsConstants.QUEUE);
    }
    AQjmsOracleDebug.trace(5,"AQjmsQueueConnectionFactory.createQueueConnection","Connection created successfully");
    return jms_conn;
  }

  /**
   * create queue connection with username
   *
   * @see AQjmsTopicConnectionFactory
   */
  public QueueConnection createQueueConnection(String username, String password) throws JMSException
  {
    AQjmsConnection jms_conn = null;
    Properties info = null;

    AQjmsOracleDebug.trace(5,"AQjmsQueueConnectionFactory.createQueueConnection","Username: "+username);
    if (jdbc_conn_str != null)
    {
      if (jdbc_info != null) 
      {
        // With no credentials given, the factory's own properties are passed as they are.
        // Otherwise a clone gets the user and password, so they never end up in jdbc_info and
        // never carry over to later connections.
        if ( (username == null) && (password == null) )
          info = jdbc_info;
        else
        {
          info = (Properties)jdbc_info.clone();
          info.put("user", username);
          info.put("password", password);
        }
        jms_conn = new AQjmsConnection(jdbc_conn_str, info, 
                                       AQjmsConstants.QUEUE);
      }
      else
      {
        // With no properties object, the credentials are passed as separate arguments.
        jms_conn = new AQjmsConnection(jdbc_conn_str, username, password,  
                                       AQjmsConstants.QUEUE);
      }
    }
    else
    {
      jms_conn = new AQjmsConnection(hostname, oracle_sid, portno, username, password,  jdbc_driver,
                             AQjmsConstants.QUEUE);
    }
    AQjmsOracleDebug.trace(5,"AQjmsQueueConnectionFactory.createQueueConnection w/username/password","Connection created successfully");
    return jms_conn;
  }

  /**
   * create a connection (JMS 1.1): a queue connection
   *
   * @see #createQueueConnection()
   */
  public javax.jms.Connection createConnection() throws JMSException
  {
    // Delegates so that the JMS 1.1 entry point and the queue API always produce the same kind of
    // connection.
    return createQueueConnection();
  }

  /**
   * create a connection with username (JMS 1.1): a queue connection
   *
   * @see #createQueueConnection(String, String)
   */
  public javax.jms.Connection createConnection(String username, String password) throws JMSException
  {
    return createQueueConnection(username, password);
  }

  /**
   * createQueueConnection
   * create queueConnection using JDBC connection object
   *
   * <P>Creates a queue conection over an existing jdbc connection
   *
   *
   */
  public static QueueConnection createQueueConnection(Connection jdbc_conn) throws JMSException
  {
    // This method is static and ignores any factory settings. The connection is built over the
    // caller's JDBC connection.
    QueueConnection jms_conn = null;
    jms_conn = new AQjmsConnection(jdbc_conn, AQjmsConstants.QUEUE);
    AQjmsOracleDebug.trace(5,"AQjmsQueueConnectionFactory.createQueueConnection w/jdbc_conn","Connection created successfully");
    return jms_conn;
  }

  /**
   * createQueueConnection
   * create queueConnection using an OCI connection pool
   * @see AQjmsTopicConnectionFactory
   *
   */
  public static QueueConnection createQueueConnection(OracleOCIConnectionPool ocipool) throws JMSException
  {
    QueueConnection jms_conn = null;
    // Static as well, and it ignores factory settings. Connections come from the caller's OCI
    // pool.
    jms_conn = new AQjmsConnection(ocipool, AQjmsConstants.QUEUE);
    AQjmsOracleDebug.trace(5,"AQjmsQueueConnectionFactory.createQueueConnection w/OCI_conn_pool","Connection created successfully");
    return jms_conn;
  }


  /**
   * This method returns a reference object for this object
   */
  public Reference getReference() 
  {
    // Create reference for this object
    Reference ref;

    // No address is added, so the reference carries none of this factory's host, SID, port or
    // connect string. A null factory location means the named factory class is loaded from the
    // local classpath.
    ref = new Reference("oracle.jms.AQjmsQueueConnectionFactory",
                        "oracle.jms.AQjmsConnectionFactory",
                        null);

    return ref;
  }

}
