package oracle.jms;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Reference;
import javax.naming.Referenceable;

import oracle.jdbc.pool.OracleOCIConnectionPool;

/**
 * AQjmsTopicConnectionFactory implements a topic connection factory which creates
 * connections to an Oracle DB. More than one connections can be created
 * using the same connection factory. A topic connection factory can be
 * bound to a namespace and retrieved from the namespace later.
 * @see javax.jms.Topic
 * @see javax.naming.InitialContext
 */


public class AQjmsTopicConnectionFactory implements TopicConnectionFactory, Referenceable, Serializable
{
  String        jdbc_driver; // jdbc driver used to connect to the
                             // database - one of thin, oci8 or oci
  String        hostname; // name of the machine to which the connection 
                          // is set up
  String        jdbc_conn_str ; // if not null - jdbc connect string;
                                // it is ignored when null.
  int           portno; // port number of the database listener
  String        oracle_sid; // Oracle System ID
  Properties    jdbc_info;

  // not be used outside the package
  AQjmsTopicConnectionFactory(String host, String sid, int port, 
                         String driver) 
                         throws javax.jms.JMSException
  {
    hostname = host;
    oracle_sid = sid;
    portno = port;
    // Driver names are matched case-insensitively and stored in lowercase. A null driver means
    // thin, and any other name raises error 135.
    if (driver != null)
    {
      if (driver.equalsIgnoreCase("thin"))
        jdbc_driver = "thin";
      else if (driver.equalsIgnoreCase("oci8"))
        jdbc_driver = "oci8";
      else if (driver.equalsIgnoreCase("oci"))
        jdbc_driver = "oci";
      else 
        AQjmsError.throwEx(135,driver);  
    }
    else  // default case
      jdbc_driver = "thin";
    // A null connect string selects the host, SID and port path in createTopicConnection.
    jdbc_conn_str = null;
    jdbc_info = null;
  }

  // not be used outside the package
  AQjmsTopicConnectionFactory(String jdbc_conn_str, Properties info)  
                                   throws javax.jms.JMSException
  {
     // set the variables needed for create_connection
     hostname = null;
     oracle_sid = null;
     portno = 0;
     jdbc_driver = null;
     this.jdbc_conn_str = jdbc_conn_str;
     this.jdbc_info = info; 
  }
  
  public TopicConnection createTopicConnection() 
     throws javax.jms.JMSException
  {
    AQjmsConnection conn;
    conn = null;
     
    // A JDBC URL, when set, takes precedence over host, SID and port.
    if (jdbc_conn_str != null) // jdbc url str is specified
    {
        conn = new AQjmsConnection(jdbc_conn_str, jdbc_info, AQjmsConstants.TOPIC);
    }
    else
    {
       // No credentials are supplied on this path.
       conn = new AQjmsConnection(hostname, oracle_sid, 
                               portno, null, null, jdbc_driver, AQjmsConstants.TOPIC);
    }
    
    return conn;
  }
  
  public TopicConnection createTopicConnection(String username, String password) 
     throws javax.jms.JMSException
  {
    AQjmsConnection conn;
    Properties        mjdbc_info = null;
    
    conn = null;
     
    if (jdbc_conn_str != null) // jdbc url str is specified
    {
      if (jdbc_info != null)
      {
        /* if new username and passwords are specified, create a copy of
         * the jdbc_info so that these differences do not appear in
         * future creation of topic connections from this connection factory.
         */
        if (!(username == null && password == null))
        {
          mjdbc_info = (Properties) jdbc_info.clone();
          mjdbc_info.put("user", username);
          mjdbc_info.put("password", password);
        }
        else  // setting username/password is not needed
          mjdbc_info =jdbc_info;
        conn = new AQjmsConnection(jdbc_conn_str, mjdbc_info, AQjmsConstants.TOPIC);
      }
      else
        conn = new AQjmsConnection(jdbc_conn_str, username, password, AQjmsConstants.TOPIC);
    }
    else
    {
       conn = new AQjmsConnection(hostname, oracle_sid, 
                               portno, username, password, jdbc_driver, AQjmsConstants.TOPIC);
     }

    return conn;
  }

  /**
   * create a connection (JMS 1.1): a topic connection
   */
  public javax.jms.Connection createConnection()
     throws javax.jms.JMSException
  {
    // JMS 1.1 generic connections from this factory are always topic connections.
    return createTopicConnection();
  }

  /**
   * create a connection with username (JMS 1.1): a topic connection
   */
  public javax.jms.Connection createConnection(String username, String password)
     throws javax.jms.JMSException
  {
    return createTopicConnection(username, password);
  }
  
  /**
   * This wraps an existing JDBC connection, so no factory settings are used.
   */
  static public TopicConnection createTopicConnection(java.sql.Connection dbconn) 
     throws javax.jms.JMSException
  {
    return new AQjmsConnection(dbconn, AQjmsConstants.TOPIC);
  }
  
  /**
   * create a TopicConnection given a connection pool object
   */
  static public TopicConnection createTopicConnection(OracleOCIConnectionPool pc)
                                             throws JMSException

  {
    return new AQjmsConnection(pc, AQjmsConstants.TOPIC);
  }
  
  public Reference getReference()
  {
    // The Reference carries no addresses, so host, SID, port and URL are not recorded in it.
    return new Reference("oracle.jms.AQjmsTopicConnectionFactory",
          "oracle.jms.AQjmsConnectionFactory", null);
  }
}
